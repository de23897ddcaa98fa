package com.ralnetra.navu;

import com.ralnetra.cdb.Cdb;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.DiffIterateFlags;
import com.ralnetra.conf.IterateFlags;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.EnumSet;

/**
 * holds a per subscription point entry.
 *
 */
class SubscriptionEntry {
    // subscription id

    protected int subid = -1;

    // root
    protected ConfPath keypath;

    // callback, user's implementation
    protected NavuCdbDiffIterate cb;

    // cdb socket
    protected Cdb cdb;

    // diff handler
    protected DiffHandler diffHandler;

    // priority entry
    protected int prio = 1;
    // in order to avoid instance of at all times
    protected boolean isOperEntry;

    // true if wants CLIstr
    protected boolean wantCLIStr = false;
    /**
     * Namespace hash of the subscribed path, sent to the server with the subscription.
     */
    protected int hash;

    /**
     * Never null once the constructor returns: it ends up holding the given flags, the annotation
     * flags or ITER_WANT_PREV.
     */
    protected EnumSet<DiffIterateFlags> diffIterFlags = null;

    protected DiffHandler getDiffHandler() {
        return this.diffHandler;
    }

    protected void addCurrentSubscriptionContext(
            NavuCdbSubscriptionContextImpl ctx) {
        this.getDiffHandler().addCurrentSubscriptionContext(ctx);
    }

    protected void addNotifQueue(NavuCdbSubscriptionIterQueue iterQueue) {
        this.getDiffHandler().addNotifQueue(iterQueue);
    }

    /**
     * @param cdb
     *            socket
     * @param keypath
     *            path
     * @param cb
     *            callback
     * @param hash
     *            namespace hash of the path
     * @param isOperEntry
     *            true if oper entry otherwise false
     * @param priority
     *            priority value for this entry
     * @param flags
     *            diff iterate flags, or null to take them from the
     *            callback's annotations
     */
    protected SubscriptionEntry(final Cdb cdb, final ConfPath keypath,
            final NavuCdbDiffIterate cb, final int hash,
            final boolean isOperEntry, final int priority,
            final EnumSet<DiffIterateFlags> flags) {

        this.keypath = keypath;
        this.cb = cb;
        this.cdb = cdb;

        // The handler is built before the flags are chosen, so it does not depend on them.
        this.diffHandler = new DiffHandler(cdb, cb, isOperEntry);
        // Caller-supplied flags replace the annotation scan entirely, and ITER_WANT_PREV is then
        // not added.
        if (flags != null) {
            this.diffIterFlags = flags;
        } else {
            this.diffIterFlags = this.extractDiffIterateFlags(cb);
            // extractDiffIterateFlags as shown never returns null, so this fallback is not reached
            // through it.
            if (this.diffIterFlags == null) {
                this.diffIterFlags = EnumSet
                        .of(DiffIterateFlags.ITER_WANT_PREV);
            }
        }

        // wantCLIStr is derived once here and does not follow later changes to the flag set.
        if (this.diffIterFlags.contains(DiffIterateFlags.ITER_WANT_CLI_STR)) {
            this.wantCLIStr = true;
        }

        this.hash = hash;
        this.isOperEntry = isOperEntry;
        this.prio = priority;
    }

    /**
     * @param cdb
     *            socket
     * @param keypath
     *            path
     * @param cb
     *            callback
     * @param hash
     *            namespace hash of the path
     * @param isOperEntry
     *            true if oper entry otherwise false
     */
    protected SubscriptionEntry(final Cdb cdb, final ConfPath keypath,
            final NavuCdbDiffIterate cb, final int hash,
            final boolean isOperEntry) {
        // Priority 1 and null flags, so the flags come from the callback's annotations.
        this(cdb, keypath, cb, hash, isOperEntry, 1, null);
    }

    protected int getHash() {
        return this.hash;
    }

    protected boolean isOperEntry() {
        return this.isOperEntry;
    }

    protected boolean isConfigEntry() {
        return !this.isOperEntry;
    }

    boolean is2PhaseEntry() {
        // Two-phase entries are recognised by the callback's type alone, not by a stored field.
        return this.cb instanceof NavuCdbTwoPhaseDiffIterate;
    }

    /**
     * set subscription id (point) for this entry
     *
     * @param subid
     *            subscription id
     */
    protected void setPoint(int subid) {
        this.subid = subid;
    }

    /**
     * @return subscription id (point) for this entry
     */
    protected int point() {
        return this.subid;
    }

    /**
     * @return keypath this entry is subscribing to
     */
    protected ConfPath keypath() {
        return this.keypath;
    }

    /**
     * @return true if this entry wants CLI string representation
     */
    protected boolean wantCLIStr() {
        return this.wantCLIStr;
    }

    /**
     * @return the callback
     * @see NavuCdbDiffIterate
     */
    protected NavuCdbDiffIterate getDiffIterateCb() {
        return this.cb;
    }

    protected EnumSet<DiffIterateFlags> getDiffIterateFlags() {
        return this.diffIterFlags;
    }

    /**
     * Only methods declared on the callback's own class are scanned, not inherited ones; flags
     * from every IterateFlags annotation are merged. For example, annotations with
     * {ITER_WANT_CLI_STR} on one method and {ITER_WANT_ANCESTOR_DELETE} on another give those two
     * plus ITER_WANT_PREV.
     */
    protected EnumSet<DiffIterateFlags> extractDiffIterateFlags(
            final NavuCdbDiffIterate callbackImpl) {
        // default...
        EnumSet<DiffIterateFlags> set = EnumSet
                .of(DiffIterateFlags.ITER_WANT_PREV);

        Method[] methods = callbackImpl.getClass().getDeclaredMethods();
        for (Method method : methods) {
            Annotation[] annotations = method.getDeclaredAnnotations();
            for (Annotation annotation : annotations) {
                if (annotation instanceof IterateFlags) {
                    IterateFlags flags = (IterateFlags) annotation;
                    for (DiffIterateFlags flag : flags.flags()) {
                        set.add(flag);
                    }
                }
            }
        }

        return set;
    }

}
