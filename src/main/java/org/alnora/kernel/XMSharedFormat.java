package org.alnora.kernel;

/**
 * List of supported "shared format" used in the kernel.
 * <p/>
 * The "shared format" is the format used to exchange text between
 * the components of the kernel (Ka Modules, Indexers ...).
 */
public enum XMSharedFormat {
    /**
     * Declaration order fixes ordinal values; reordering changes ordinal and compareTo results.
     */
    ODF,
    HTML
}
