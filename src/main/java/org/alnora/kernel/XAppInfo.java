package org.alnora.kernel;

/**
 * Interface that should be to implemented by all X-Apps so that they can
 * register with the X-Media Kernel.
 */
public interface XAppInfo {

    /**
     * title of the application/component
     *
     * @return
     */
    String getTitle();

    /**
     * description of the application/component
     *
     * @return
     */
    String getDescription();

    /**
     * get version of application/component:
     * format:
     * coded with the following grammar:
     * version ::= major[.minor[.micro[.qualifier]]]
     *
     * @return
     */
    String getVersion();
}
