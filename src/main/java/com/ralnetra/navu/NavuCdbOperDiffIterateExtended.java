package com.ralnetra.navu;

/**
 * This interface provides two function call
 * point for any NavuCdbOperDiffIterate.
 * <p>
 * The class implementing this interface can do this:<br>
 * <pre>
 * {@code
 *     public class ServiceSubscriber
 *          implements NavuCdbOperDiffIterateExtended  {
 *          private List<ConfObject[]> keyPaths = null;
 *          public void preiterate() {
 *                                      // Do cleanup before iterating all services.
 *              keyPaths = new ArrayList<ConfObject[]>();
 *          }
 *          public void iterate(NavuCdbSubscriptionOperContext subctx) {
 *                                       // just collect the key path from each service to
 *                      // be used in postiterate.
 *          }
 *          public void postiterate() {
 *                     // Collected key paths in iterate and store in a list.
 *             // Now we can iterate the list of keys and do
 *             // some user defined operation here.
 *          }
 *     }
 * }
 * </pre>
 */
public interface NavuCdbOperDiffIterateExtended
        extends NavuCdbOperDiffIterate {
    /**
     * Called before .iterate().
     */
    void preiterate();

    /**
     * Called after .iterate().
     */
    void postiterate();
}
