/*
 * Callback that BaseVariant calls with every flag value it returns.
 */
package io.rollout.client;

import io.rollout.flags.Impression;

public interface ImpressionNotifier {
    void onImpression(Impression impression);
}
