package org.alnora.kernel;

/**
 * Interface that can be implemented by X-App to indicate dependency on
 * kernel version (refer to {@link XAppInfo} for details about getVersion)
 *
 * <p/>
 * kernel version matching with X-App version is made using following simply rule:
 * <p/>
 * if( min version exists)
 * then kernel version should >= min V
 * end if;
 * if( max version exists)
 * then kernel V should be =< max V
 * end if;
 * // neither exists: no constraint at all
 * <p/>
 * NOTE: minV should be <= maxV
 */

public interface XAppInfoTrackKernelVersion extends XAppInfo {

    /**
     * min version of the kernel on which X-App can run
     * format:
     * coded with the following grammar:
     * version ::= major[.minor[.micro[.qualifier]]]
     *
     * @return
     */

    String getMinKernelVersion();

    /**
     * max version of the kernel on which X-App can run
     *
     * @return
     */

    String getMaxKernelVersion();
}
