/*
 * Evaluates Roxx expressions held as strings. TokenizedExpression splits the text, using the
 * registered operator names to tell operators from operands. The tokens are then walked from last
 * to first: operands are pushed onto a stack, and each operator handler pops its arguments and
 * pushes one result. This is prefix evaluation. For tokens [and, x, y], y is pushed, then x, so
 * the handler's first pop returns x, the leftmost argument. Any exception during the walk yields
 * an EvaluationResult holding null.
 */
package io.rollout.roxx;

import io.rollout.context.Context;
import io.rollout.hashing.MD5;
import io.rollout.logging.Logging;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

public class Parser {
	
	public interface OperatorHandler {
		public void handle(Parser parser, Stack operands, Context context);
	}
	
	/**
	 * The key set of this map is also passed to the tokenizer, so adding an operator changes how
	 * text is split.
	 */
	private HashMap<String, OperatorHandler> operators = new HashMap<String, OperatorHandler>();
	
	public Parser() {
		setBasicOperators();
	}
	
	public void setBasicOperators() {
		addOperator("isUndefined", new OperatorHandler() {
			@Override
			public void handle(Parser parser, Stack operands, Context context) {
				Object o = operands.pop();
				if(o instanceof TokenType) {
					// Only the UNDEFINED marker gives true; any other value gives false.
					operands.push(o == TokenType.UNDEFINED);
				} else {
					operands.push(false);
				}
			}
		});
		
		addOperator("now", new OperatorHandler() {
			@Override
			public void handle(Parser parser, Stack operands, Context context) {
				// Pushes the current epoch milliseconds as a BigDecimal.
				operands.push(new BigDecimal(System.currentTimeMillis()));
			}
		});
		
		addOperator("and", new OperatorHandler() {
			@Override
			public void handle(Parser parser, Stack operands, Context context) {
				Object oRight = operands.pop();
				Object oLeft = operands.pop();
				
				// UNDEFINED is turned into false before the Boolean casts; because of the
				// right-to-left walk, oRight here holds the leftmost argument.
				if(!(oRight instanceof Boolean) && oRight.equals(TokenType.UNDEFINED)){
					oRight = Boolean.FALSE;
				}
				if(!(oLeft instanceof Boolean) && oLeft.equals(TokenType.UNDEFINED)){
					oLeft = Boolean.FALSE;
				}
				operands.push(((Boolean)oRight) && ((Boolean)oLeft));
			}
		});
		addOperator("or", new OperatorHandler() {
			@Override
			public void handle(Parser parser, Stack operands, Context context) {
				Object oRight = operands.pop();
				Object oLeft = operands.pop();
				
				if(!(oRight instanceof Boolean) && oRight.equals(TokenType.UNDEFINED)){
					oRight = Boolean.FALSE;
				}
				if(!(oLeft instanceof Boolean) && oLeft.equals(TokenType.UNDEFINED)){
					oLeft = Boolean.FALSE;
				}
				operands.push(((Boolean)oRight) || ((Boolean)oLeft));
			}
		});
		addOperator("ne", new OperatorHandler() {
			@Override
			public void handle(Parser parser, Stack operands, Context context) {
				Object oRight = operands.pop();
				Object oLeft = operands.pop();
				
				if(!(oRight instanceof Boolean) && oRight.equals(TokenType.UNDEFINED)){
					oRight = Boolean.FALSE;
				}
				if(!(oLeft instanceof Boolean) && oLeft.equals(TokenType.UNDEFINED)){
					oLeft = Boolean.FALSE;
				}
				// This uses equals, so values of different types never match, and BigDecimal
				// equality also counts scale, so 1 and 1.0 differ.
				operands.push(!oRight.equals(oLeft));
			}
		});
		addOperator("eq", new OperatorHandler() {
			@Override
			public void handle(Parser parser, Stack operands, Context context) {
				Object oRight = operands.pop();
				Object oLeft = operands.pop();
				
				if(!(oRight instanceof Boolean) && oRight.equals(TokenType.UNDEFINED)){
					oRight = Boolean.FALSE;
				}
				if(!(oLeft instanceof Boolean) && oLeft.equals(TokenType.UNDEFINED)){
					oLeft = Boolean.FALSE;
				}
				operands.push(oRight.equals(oLeft));
			}
		});
		addOperator("not", new OperatorHandler() {
			@Override
			public void handle(Parser parser, Stack operands, Context context) {
				Object oRight = operands.pop();
				if(!(oRight instanceof Boolean) && oRight.equals(TokenType.UNDEFINED)){
					oRight = Boolean.FALSE;
				}
				operands.push(!(Boolean)oRight);
			}
		});
		
		addOperator("ifThen", new OperatorHandler() {
			@Override
			public void handle(Parser parser, Stack operands, Context context) {
				// The pops come in text order: the condition, then the true branch, then the false
				// branch.
				Boolean oCondition = (Boolean) operands.pop();
				Object oTrueValue = operands.pop();
				Object oFalseValue = operands.pop();
				if(oCondition) {
					operands.push(oTrueValue);
				} else {
					operands.push(oFalseValue);
				}
			}
		});
		
		addOperator("inArray", new OperatorHandler() {
			@Override
			public void handle(Parser parser, Stack operands, Context context) {
				Object oValue = operands.pop();
				Object o = operands.pop();

                // A collection that is anything other than an ArrayList gives false.
                if(!(o instanceof ArrayList))
                {
                    operands.push(false);
                    return;
                }

				@SuppressWarnings("unchecked")
				ArrayList<Object> oArray = (ArrayList<Object>) o;
				// contains uses equals, so the same type and scale rules as eq apply.
				operands.push(oArray.contains(oValue));
			}
		});
		
		addOperator("md5", new OperatorHandler() {
			@Override
			public void handle(Parser parser, Stack operands, Context context) {
				Object oRight = operands.pop();
				if(!(oRight instanceof String)) {
					// Non-string input gives UNDEFINED, which the boolean operators then treat as
					// false.
					operands.push(TokenType.UNDEFINED);
				} else {
					operands.push(MD5.hash((String) oRight));
				}	
			}
		});
		
		addOperator("concat", new OperatorHandler() {
			@Override
			public void handle(Parser parser, Stack operands, Context context) {
			      Object oFirst = operands.pop();
			      Object oSecond = operands.pop();
			      // oFirst is the leftmost argument, so for texts "ab" and "cd" in that order the
			      // result is "abcd".
			      if(oFirst instanceof String && oSecond instanceof String){
			          operands.push(String.format("%s%s", oFirst, oSecond));
			      } else {
			          operands.push(TokenType.UNDEFINED);
			      }				
			}
		});
		
		// These extensions register after the built-ins, so any name they reuse replaces the
		// handler above.
		new ValueCompareExtensions(this).extend();
		new RegularExpressionExtensions(this).extend();
	}
	
	public void addOperator(String operator, OperatorHandler handler) {
		operators.put(operator, handler);
	}
	
	public EvaluationResult evaluateExpression(String expression) {
		// Handlers run with a null context on this path.
		return this.evaluateExpression(expression, null);
	}
	
	public EvaluationResult evaluateExpression(String expression, Context context) {
        Object result;
		CoreStack operands = new CoreStack();
		
		TokenizedExpression tokenizedExpression = new TokenizedExpression(expression, this.operators.keySet());
		Deque<Node> tokens = new ArrayDeque<Node>(tokenizedExpression.getTokens());

        try {
            // Tokens are evaluated from last to first
            Iterator<Node> itr = tokens.descendingIterator();
            Node el;
            while (itr.hasNext()) {
                el = itr.next();
                if (el.getType() == Node.Type.Rand) {
                    operands.push(el.getValue());
                } else if (el.getType() == Node.Type.Rator) {
                    // An operator token that has no handler is skipped, and the stack is left
                    // unchanged.
                    OperatorHandler handler = operators.get(el.getValue().toString());
                    if(handler != null) {
                        handler.handle(this, operands, context);
                    }
                } else {
                    // A node that is neither an operand nor an operator ends evaluation with a
                    // null result.
                    return new EvaluationResult(null);
                }
            }
            // Only the top value is returned; any leftover operands beneath it are ignored.
            result = operands.pop();
        } catch(Exception e) {
            Logging.getLogger().warn("Roxx exception", e);
            return new EvaluationResult(null);
        } catch(Throwable e) {
            return new EvaluationResult(null);
        }
        return new EvaluationResult(result);
    }
}
