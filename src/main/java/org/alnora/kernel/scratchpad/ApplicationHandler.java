/*
 * Keeps an in-memory registry of applications by unique name and an index from trimmed
 * target-concept strings to the names of applications that declare them; register and unRegister
 * keep both maps in step. Lookup for an individual asks the bookmarks handler, once per indexed
 * concept, whether the individual is an instance of it, merges matching names without repeats and
 * maps them back to applications. getApplicationsAsString wraps that result in XML and first needs
 * a user handler. Both handlers come through setters and must be set before the calls that use
 * them.
 */
package org.alnora.kernel.scratchpad;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.kernel.scratchpad.bookmarks.BookmarksHandler;

/**
 * 
 * Holds applications
 * 
 */
public class ApplicationHandler {

    /**
     * Keyed by application name; register rejects a second application with the same name.
     */
    Map<String, Application> applications =
            new Hashtable<String, Application>();

    XMUserHandler userHandler;
    BookmarksHandler bookmarksHandler;

    // a maping of concept-uri --> List<application-name...>
    Map<String, List<String>> targetConceptsMap =
            new Hashtable<String, List<String>>();

    // -------------------------------------------------[ Dependencies ]---
    private static final Log LOG = LogFactory.getLog(ApplicationHandler.class);

    // ---------------------------------------------------[ Properties ]---

    public void setBookmarksHandler(BookmarksHandler bookmarksHandler) {
        this.bookmarksHandler = bookmarksHandler;
    }

    // -------------------[ Service Contract ]--------------------------
    /**
     * register the application
     */
    public void register(Application application, XMUser user) {

        // A duplicate name throws ScratchpadException before either map is touched.
        if (applications.containsKey(application.getName())) {

            throw new ScratchpadException("application already registered: " +
                    application.getName());
        }

        applications.put(application.getName(), application);

        for (String targetConcept : application.getTargetConcepts()) {

            // Trimming lets a concept written with surrounding spaces share the entry of the same
            // concept written without them.
            String targetConceptTrimmed = targetConcept.trim();

            if (!targetConceptsMap.containsKey(targetConceptTrimmed)) {

                targetConceptsMap.put(targetConceptTrimmed,
                        new ArrayList<String> ());
            }

            // An application listing one concept twice gets its name added twice; removal below
            // drops every copy and lookup merges them into a set.
            targetConceptsMap.get(targetConceptTrimmed).add(
                    application.getName());
        }

        LOG.info("registered application: " + application.getName());
    }

    /**
     * unregister the application
     */
    public void unRegister(Application application, XMUser user) {

        if (!applications.containsKey(application.getName())) {

            throw new ScratchpadException("application not registered: " +
                    application.getName());
        }

        LOG.info("unregistered application: " + application.getName());

        applications.remove(application.getName());

        // drop the application from its target concepts as well
        for (List<String> appNames : targetConceptsMap.values()) {
            // removeAll with a singleton drops every occurrence of the name; lists left empty stay
            // in the map and are still checked during lookup, contributing nothing.
            appNames.removeAll(Collections.singleton(application.getName()));
        }
    }

    /** return all registered applications. */
    public Application[] getApplications(XMUser user) {

        return applications.values().toArray(
                new Application[applications.size()]);
    }

    public void setUserHandler(XMUserHandler userHandler) {
        this.userHandler = userHandler;
    }


    /** return registered applications which are valid for given uri. */
    public Application[] getApplications(URI individual, XMUser user) {

        // get applications which support target concepts
        // which this individual may be an instance of
        HashSet<String> retAppsSet = new HashSet<String> ();

        for (String concept : targetConceptsMap.keySet()) {

            try {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("checking individual " + individual.toString() +
                            " against concept " + concept);
                }
                // A key that is not a valid URI, or a rejected user, is printed and only that
                // concept is skipped; the loop goes on with the rest.
                if (bookmarksHandler.isBookmarkInstanceOf(individual,
                    new URI(concept), user)) {
                    retAppsSet.addAll(targetConceptsMap.get(concept));
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (InvalidUserException e) {
                e.printStackTrace();
            }
        }

        // Sized to the distinct names; array order follows HashSet iteration, not registration
        // order.
        Application[] retApps = new Application[retAppsSet.size()];

        Iterator<String> itr = retAppsSet.iterator();

        int i = 0;

        while (itr.hasNext()) {
            retApps[i] = applications.get(itr.next());
            i++;
        }

        return retApps;
    }

    public String getApplicationsAsString(URI individual, XMUser user) throws InvalidUserException {

        // check dependencies
        Assert.notNull(userHandler, "XMUserHandler component required : check your configurations");

        org.alnora.simpleimpl.Helper.invalidUser(LOG, user, userHandler);

        StringBuffer sb = new StringBuffer();
        sb.append("<applications xmlns=\"xmedia://applications\">");

        // Each application's fragment from Helper.writeApplicationData is appended inside the root
        // element, and the closing tag then starts on a new line.
        Application[] appArray = getApplications(individual, user);
        Application application;

        for (int j = 0; j < appArray.length; j++) {
            application = appArray[j];
            sb.append(Helper.writeApplicationData(application, individual));
        }

        sb.append("\n</applications>");

        return sb.toString();
    }

}
