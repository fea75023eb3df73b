/*
 * Keeps runtime facts about one kernel instance: its start time, version, handlers, shared
 * exchange format, and the X-App infos registered with it together with each app's kernel-version
 * check result. The URI queries log in through the user handler with the admin name and password
 * set by setAdminUser and setAdminPassword, then ask the source, KA or search-and-index handler,
 * turning handler failures into empty arrays. Registration runs checkXAppVersion once per new app
 * and stores the code under the app title in xappsStatus, which getXappStatus later reads.
 * getXAppsInfos answers from the component enumerator when one was given, otherwise from the
 * registered list.
 */
package org.alnora.kernel;

import java.net.URI;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.UserHandlerException;
import org.alnora.kernel.handlers.XMKAHandler;
import org.alnora.kernel.handlers.XMSearchAndIndexHandler;
import org.alnora.kernel.handlers.XMSourceHandler;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.kernel.ontologies.RepositoryRegistry;
import org.alnora.kernel.ontologies.XMOntologyHandler;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.handlers.XMEventHandlerImpl;
import org.alnora.simpleimpl.utils.ComponentEnumerator;
import org.alnora.simpleimpl.utils.Version;

/**
 * Contains information about current kernel.
 */
public class XMKernelInfo {

    /**
     * {@link #checkXAppVersion} has returned error message. the log contains more details
     */
    public static final int CHECKKERNELVERSION_SYNTAX_ERROR = -1;

    /**
     * {@link #checkXAppVersion} has not been able to validate the app
     * version against the kernel, since xapp does not provide enough
     * information about which versions of the kernel it is compatible with.
     * The X-App can run.
     */
    public static final int CHECKKERNELVERSION_NOT_REQUIRED = 0;

    /**
     * {@link #checkXAppVersion} has verified that xapp is compatible with
     * the kernel.
     */
    public static final int CHECKKERNELVERSION_OK = 1;

    /**
     * {@link #checkXAppVersion} has verified that xapp is NOT compatible
     * with the kernel.
     */
    public static final int CHECKKERNELVERSION_KO = 2;


    private static final Log LOG = LogFactory.getLog(XMKernelInfo.class);
    private Date startTime = null;

    private String version;
    /**
     * When non-null, this enumerator replaces xappsInfosList as the source of getXAppsInfos, so
     * apps registered through registerXAppInfo are then not listed there.
     */
    private ComponentEnumerator xappsEnumerator;

    private XMSourceHandler sourceHandler = null;
    private XMKAHandler kaHandler = null;
    private XMSearchAndIndexHandler saiHandler = null;
    private XMUserHandler userHandler = null;
    private XMOntologyHandler ontologyHandler = null;

    /**
     * Stays ODF until setSharedFormat is called.
     */
    private XMSharedFormat sharedFormat = XMSharedFormat.ODF;

    private RepositoryRegistry kernelRepositoryRegistry;


    /**
     * The kernel version is parsed only to validate it: a malformed value is logged with the
     * grammar but still stored, so construction never fails on it, and a null or empty version is
     * not parsed at all.
     */
    private XMKernelInfo(final String kernelVersion,
                         final ComponentEnumerator xappsEnumerator,
                         final XMSourceHandler sourceHandler,
                         final XMKAHandler kaHandler,
                         final XMSearchAndIndexHandler saiHandler,
                         final XMUserHandler userHandler,
                         final XMOntologyHandler ontologyHandler) {
        this.startTime = new Date();
        this.xappsEnumerator = xappsEnumerator;
        this.version = kernelVersion;
        try {
            if (!Helper.isNullOrEmpty(kernelVersion))
                Version.parseVersion(kernelVersion);
        } catch (IllegalArgumentException e) {
            LOG.error("kernel version is not formatted correctly: " + kernelVersion);
            dumpVersionGrammar();
        }
        this.sourceHandler = sourceHandler;
        this.kaHandler = kaHandler;
        this.saiHandler = saiHandler;
        this.userHandler = userHandler;
        this.ontologyHandler = ontologyHandler;

        // Logged once per instance, with the version as given even when it failed to parse.
        LOG.info("\n\n******************************************************************************" +
                "\n\tStarting X-Media Kernel version " + version + " at: " + this.startTime +
                "\n******************************************************************************\n");
    }

    /**
     * Returns the field's own Date object, so a caller that mutates it changes the recorded start
     * time.
     */
    public Date getStartTime() {
        return this.startTime;
    }

    public String getVersion() {
        return this.version;
    }

    /**
     * The admin login happens before the try, so an IllegalStateException from a null login
     * reaches the caller; only exceptions from the handler call are logged and turned into the
     * empty array.
     */
    public URI[] getSourcesUris() {
        URI[] sourceUris = new URI[0];

        // May be null when the login threw a RemoteException or UserHandlerException, which
        // getKernelInfoUser logs and swallows.
        final XMUser user = getKernelInfoUser();
        try {
            sourceUris = this.sourceHandler.getSourcesIDs(user);
        } catch (Exception e) {
            LOG.error(e);
            // returns an empty array on failure
        }
        return sourceUris;
    }

    public URI[] getKaModulesUris() {
        URI[] kasUris = new URI[0];

        final XMUser user = getKernelInfoUser();
        try {
            kasUris = this.kaHandler.getKAModulesIDs(user);
        } catch (Exception e) {
            LOG.error(e);
            // returns an empty array on failure
        }
        return kasUris;
    }

    public URI[] getIndexersUris() {
        URI[] indexersUris = new URI[0];

        final XMUser user = getKernelInfoUser();
        try {
            indexersUris = this.saiHandler.getAllIndexersUris(user);
        } catch (Exception e) {
            LOG.error(e);
            // returns an empty array on failure
        }
        return indexersUris;
    }

    /**
     * Logs in with the stored admin credentials on every call; the two checked login exceptions
     * are logged and give null, while a null user from login raises an IllegalStateException that
     * is not caught here.
     */
    private XMUser getKernelInfoUser() {
        // kernel info uses the admin account
        XMUser user = null;
        try {
            user = this.userHandler.login(this.adminUser, this.adminPassword);
            if (user == null)
                throw new IllegalStateException("could not login to userHandler! ");
        } catch (RemoteException e) {
            LOG.error(e);
        } catch (UserHandlerException e) {
            LOG.error(e);
        }
        return user;
    }


    /**
     * Duplicates are detected with contains, that is with equals on the XAppInfo objects.
     */
    List<XAppInfo> xappsInfosList = new ArrayList<XAppInfo>();

    /**
     * A second registration of an equal info only logs a warning, so its status is not recomputed.
     * Status is keyed by title, so two different infos sharing a title share one status entry and
     * the later registration overwrites it.
     */
    public synchronized void registerXAppInfo(final XAppInfo appinfo,
                                              final XMUser user)
            throws InvalidUserException {
        Helper.checkNull(LOG, appinfo, "info", true);

        if (this.xappsInfosList.contains(appinfo)) {
            LOG.warn("app already registered " + appinfo.getTitle() + ", " + appinfo.getVersion());
        } else {
            final int xappVersionCheck = this.checkXAppVersion(appinfo, this.getVersion());
            // Hashtable rejects null keys, so an app whose getTitle returns null makes this put
            // throw NullPointerException after the version check has already run.
            this.xappsStatus.put(appinfo.getTitle(), xappVersionCheck);
            this.xappsInfosList.add(appinfo);
        }
    }

    /**
     * Removes the info from the list but leaves its entry in xappsStatus, so getXappStatus still
     * answers for an unregistered app.
     */
    public synchronized void unregisterXAppInfo(final XAppInfo appinfo,
                                                final XMUser user)
            throws InvalidUserException {
        Helper.checkNull(LOG, appinfo, "info", true);

        if (!this.xappsInfosList.contains(appinfo)) {
            LOG.warn("app not registered " + appinfo.getTitle() + ", " + appinfo.getVersion());
        } else
            this.xappsInfosList.remove(appinfo);
    }


    /**
     * Copies into an array sized to the list, so the result has exactly one slot per listed app
     * and an empty list gives a zero-length array.
     */
    public XAppInfo[] getXAppsInfos() {
        if (this.xappsEnumerator == null) {
            final XAppInfo xapps[] = new XAppInfo[this.xappsInfosList.size()];
            return this.xappsInfosList.toArray(xapps);
        }

        // The enumerator's list is raw, so the array cast assumes every element it holds is an
        // XAppInfo; any other element makes toArray throw ArrayStoreException.
        final List xappsAsList = xappsEnumerator.getComponentsList();
        final XAppInfo xapps[] = new XAppInfo[xappsAsList.size()];
        return (XAppInfo[]) xappsAsList.toArray(xapps);
    }

    public XMOntologyHandler getOntologyHandler() {
        return this.ontologyHandler;
    }

    /**
     * Maps app title to one of the CHECKKERNELVERSION codes, filled only by registerXAppInfo.
     */
    private Hashtable<String, Integer> xappsStatus = new Hashtable<String, Integer>();

    /**
     * Get the status of the version of the xapp.
     * The result is computed when the xapp registers.
     *
     * @param appInfo
     * @return {@link #CHECKKERNELVERSION_SYNTAX_ERROR}
     *         {@link #CHECKKERNELVERSION_NOT_REQUIRED}
     *         {@link #CHECKKERNELVERSION_OK}
     *         {@link #CHECKKERNELVERSION_KO}
     */
    public int getXappStatus(final XAppInfo appInfo) {
        // For a title that was never registered, get returns null and intValue throws
        // NullPointerException.
        final Integer xstat = this.xappsStatus.get(appInfo.getTitle());
        return xstat.intValue();
    }


    /**
     * Logged at error level right after every failed parse so the log shows the expected version
     * syntax next to the bad value.
     */
    private void dumpVersionGrammar() {
        LOG.error(" Version grammar");
        LOG.error("   version ::= major('.'minor('.'micro('.'qualifier)?)?)?");
        LOG.error("   major ::= digit+");
        LOG.error("   minor ::= digit+");
        LOG.error("   micro ::= digit+");
        LOG.error("   qualifier ::= (alpha|digit|'_'|'-')+");
        LOG.error("   digit ::= [0..9]");
        LOG.error("   alpha ::= [a..zA..Z]");
    }

    /**
     * check if the version of the app match the version of the kernel
     *
     * @param xappInfo
     * @param kVersion
     * @return {@link #CHECKKERNELVERSION_SYNTAX_ERROR}
     *         {@link #CHECKKERNELVERSION_NOT_REQUIRED}
     *         {@link #CHECKKERNELVERSION_OK}
     *         {@link #CHECKKERNELVERSION_KO}
     */
    private int checkXAppVersion(final XAppInfo xappInfo,
                                 final String kVersion) {
        // Apps that do not implement the tracking interface return before any parsing, so even a
        // malformed kernel version is not reported for them.
        if (!(xappInfo instanceof XAppInfoTrackKernelVersion)) {
            LOG.warn("**************************************************************************************************************");
            LOG.warn("XApp: " + xappInfo.getTitle() + ", version: " + xappInfo.getVersion() + " does not declare any constraints on kernel version.");
            LOG.warn(" please change XAppInfo for the XApp so that it implement XAppInfoTrackKernelVersion interface");
            LOG.warn("**************************************************************************************************************");
            return CHECKKERNELVERSION_NOT_REQUIRED;
        }

        final XAppInfoTrackKernelVersion xappInfoWV = (XAppInfoTrackKernelVersion) xappInfo;
        final Version kernelVersion;
        Version xappVersion = null;
        Version xappMinKernelVersion = null;
        Version xappMaxKernelVersion = null;

        // parse kernel version
        try {
            // A kernel version that fails to parse gives SYNTAX_ERROR for every tracking app that
            // registers.
            kernelVersion = Version.parseVersion(kVersion);
        } catch (IllegalArgumentException e) {
            LOG.error("kernel version is not formatted correctly: " + kVersion);
            this.dumpVersionGrammar();
            return CHECKKERNELVERSION_SYNTAX_ERROR;
        }

        // parse xapp version
        final String xappv = xappInfo.getVersion();
        try {
            LOG.info("XApp " + xappInfo.getTitle() + " version: " + xappv);
            // The app's own version is parsed only to reject bad syntax; it takes no part in the
            // comparisons below, and an empty value is skipped.
            if (!Helper.isNullOrEmpty(xappv))
                xappVersion = Version.parseVersion(xappv);
        } catch (IllegalArgumentException e) {
            LOG.error("XApp " + xappInfo.getTitle() + " version is not formatted correctly: " + xappv);
            this.dumpVersionGrammar();
            return CHECKKERNELVERSION_SYNTAX_ERROR;
        }

        // parse min kernel version
        final String minKernVersion = xappInfoWV.getMinKernelVersion();
        try {
            LOG.info("XApp " + xappInfo.getTitle() + " - kernel min version: " + minKernVersion);
            // An empty min bound is treated as absent rather than as a syntax error.
            if (!Helper.isNullOrEmpty(minKernVersion))
                xappMinKernelVersion = Version.parseVersion(minKernVersion);
        } catch (IllegalArgumentException e) {
            LOG.error("min kernel version constraint is not formatted correctly: " + minKernVersion);
            this.dumpVersionGrammar();
            return CHECKKERNELVERSION_SYNTAX_ERROR;
        }

        // parse max kernel version
        final String maxKernVersion = xappInfoWV.getMaxKernelVersion();
        try {
            // Same rule as the min bound: empty means no upper limit.
            if (!Helper.isNullOrEmpty(maxKernVersion)) {
                LOG.info("XApp " + xappInfo.getTitle() + " - kernel max version: " + maxKernVersion);
                xappMaxKernelVersion = Version.parseVersion(maxKernVersion);
            }

        } catch (IllegalArgumentException e) {
            LOG.error("max kernel version constraint is not formatted correctly: " + maxKernVersion);
            this.dumpVersionGrammar();
            return CHECKKERNELVERSION_SYNTAX_ERROR;
        }

        // Both bounds absent: the app names no kernel versions, so the check is not required.
        if (xappMinKernelVersion == null && xappMaxKernelVersion == null) {
            LOG.warn("no constraints on kernel versions: ");
            return CHECKKERNELVERSION_NOT_REQUIRED;
        } else {
            // Here max must be non-null because both-null returned above; a kernel that compares
            // at or below the max, by Version.compareTo, is accepted and one above it gives KO.
            if (xappMinKernelVersion == null) {
                if (kernelVersion.compareTo(xappMaxKernelVersion) <= 0) {
                    return CHECKKERNELVERSION_OK;
                } else {
                    LOG.error("XApp " + xappInfo.getTitle() + ", version " + xappv + " not compatible with kernel release " + kernelVersion);
                    return CHECKKERNELVERSION_KO;
                }
            }

            // Only a lower bound: the kernel must compare at or above it, the bound itself
            // included.
            if (xappMaxKernelVersion == null) {
                if (kernelVersion.compareTo(xappMinKernelVersion) >= 0) {
                    return CHECKKERNELVERSION_OK;
                } else {
                    LOG.error("XApp " + xappInfo.getTitle() + ", version " + xappv + " not compatible with kernel release " + kernelVersion);
                    return CHECKKERNELVERSION_KO;
                }
            }

            // With both bounds the range is inclusive at each end. If min compares above max this
            // block is skipped and control falls to the final KO without logging an error, so
            // inverted bounds reject the app whatever the kernel version.
            if (xappMinKernelVersion.compareTo(xappMaxKernelVersion) <= 0) { // OK both not null
                if (kernelVersion.compareTo(xappMinKernelVersion) >= 0
                        && kernelVersion.compareTo(xappMaxKernelVersion) <= 0) {
                    return CHECKKERNELVERSION_OK;
                } else {
                    LOG.error("XApp " + xappInfo.getTitle() + ", version " + xappv + " not compatible with kernel release " + kernelVersion);
                    return CHECKKERNELVERSION_KO;
                }
            }

        }

        // max < min
        return CHECKKERNELVERSION_KO;
    }

    /**
     * Returns a <code>String</code> representation of the version of the app.
     *
     * @param xappInfo
     * @return
     */
    public String getXAppVersionInfo(final XAppInfo xappInfo) {
        // Builds a display string only and runs no compatibility check. For version "1.0", min
        // "2.0" and an empty max the result is "1.0 - Required kernel versions: [min: 2.0 , max:
        // N/A ]", the N/A keeping its surrounding spaces.
        if (!(xappInfo instanceof XAppInfoTrackKernelVersion)) {
            return xappInfo.getVersion() + " - Does not require specific kernel versions.";
        }

        final XAppInfoTrackKernelVersion xappInfoWV = (XAppInfoTrackKernelVersion) xappInfo;

        return xappInfoWV.getVersion() + " - Required kernel versions: [" +
                "min: " +
                (Helper.isNullOrEmpty(xappInfoWV.getMinKernelVersion()) ? " N/A " : xappInfoWV.getMinKernelVersion()) +
                " , max: " +
                (Helper.isNullOrEmpty(xappInfoWV.getMaxKernelVersion()) ? " N/A " : xappInfoWV.getMaxKernelVersion()) + "]";
    }


    /**
     * Return the format used to exchange text between the components of
     * the kernel (Ka Modules, Indexers ...).
     *
     * @return
     */
    public XMSharedFormat getSharedFormat() {
        return this.sharedFormat;
    }

    /**
     * Set the format used by the component of the kernel to exchange documents.
     *
     * @param sharedFormat
     */
    public void setSharedFormat(final XMSharedFormat sharedFormat) {
        // Logs a banner on every call, not only when the format changes.
        this.sharedFormat = sharedFormat;
        LOG.info("\n***************************************************"
                + "\n\tX-Media Kernel Shared Format: " + this.sharedFormat
                + "\n***************************************************");
    }

    public RepositoryRegistry getKernelRepositoryRegistry() {
        return kernelRepositoryRegistry;
    }

    public void setKernelRepositoryRegistry(RepositoryRegistry repositoryRegistry) {
        this.kernelRepositoryRegistry = repositoryRegistry;
    }

    public XMEventHandlerImpl getEventHandler() {
        return this.eventHandler;
    }

    public void setEventHandler(XMEventHandlerImpl eventHandler) {
        this.eventHandler = eventHandler;
    }

    private XMEventHandlerImpl eventHandler;

    /**
     * Both stay null until their setters run, and getKernelInfoUser passes them to login as they
     * are, so they must be set before any of the URI queries.
     */
    private String adminUser;
    private String adminPassword;

    /**
     * The account kernel info logs in with (settings kernel.admin.user and kernel.admin.password).
     */
    public void setAdminUser(String adminUser) {
        this.adminUser = adminUser;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }
}
