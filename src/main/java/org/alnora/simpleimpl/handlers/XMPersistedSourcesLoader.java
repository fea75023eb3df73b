/*
 * Listens for Spring application events and, on a context refresh, recreates persisted sources. It
 * logs in with the admin account, reads every stored XMSourceBean from the DAO, parses each bean's
 * RDF/XML model and asks XMSourceHandlerImpl to instantiate a source of the bean's type with that
 * model. A static flag, set once a source has been instantiated, makes later refreshes skip
 * loading. Closed and other events are only logged.
 */
package org.alnora.simpleimpl.handlers;

import java.io.IOException;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ontoware.rdf2go.RDF2Go;
import org.ontoware.rdf2go.exception.ModelRuntimeException;
import org.ontoware.rdf2go.model.Model;
import org.ontoware.rdf2go.model.Syntax;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.UserHandlerException;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.simpleimpl.dto.XMSourceBean;
import org.alnora.simpleimpl.dto.XMSourceBeanDAOImpl;
import org.alnora.simpleimpl.utils.SemUtils;
import org.alnora.simpleimpl.utils.Utils;

public class XMPersistedSourcesLoader implements ApplicationListener {

    public static final Log LOG = LogFactory.getLog(XMPersistedSourcesLoader.class);

    /**
     * Set by the three-argument constructor or by the setters. The admin credentials are always
     * set through setters.
     */
    XMSourceHandlerImpl sourceHandler;
    XMUserHandler userHandler;
    XMSourceBeanDAOImpl sourceDao;
    /**
     * The account the sources are loaded with (settings kernel.admin.user and kernel.admin.password).
     */
    String adminUser;
    String adminPassword;

    public XMPersistedSourcesLoader() {
    }

    /**
     * This constructor does not set adminUser or adminPassword; those setters must still be called
     * before the first refresh, because loadSources logs in with them.
     */
    public XMPersistedSourcesLoader(
            XMSourceHandlerImpl sourceHandler,
            XMUserHandler userHandler,
            XMSourceBeanDAOImpl sourceDao) {
        this.sourceHandler = sourceHandler;
        this.userHandler = userHandler;
        this.sourceDao = sourceDao;
    }

    public XMSourceHandlerImpl getSourceHandler() {
        return sourceHandler;
    }

    public void setSourceHandler(XMSourceHandlerImpl sourceHandler) {
        this.sourceHandler = sourceHandler;
    }

    public XMUserHandler getUserHandler() {
        return userHandler;
    }

    public void setUserHandler(XMUserHandler userHandler) {
        this.userHandler = userHandler;
    }

    public void setAdminUser(String adminUser) {
        this.adminUser = adminUser;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public XMSourceBeanDAOImpl getSourceDao() {
        return sourceDao;
    }

    public void setSourceDao(XMSourceBeanDAOImpl sourceDao) {
        this.sourceDao = sourceDao;
    }

    /**
     * Logs in with the admin account of the settings; a remote or handler failure is only logged
     * and null is returned, while a null login result throws IllegalStateException.
     */
    protected XMUser getUser() {
        XMUser user = null;

        // log on with superuser
        try {
            user = userHandler.login(adminUser, adminPassword);
            if (user == null) {
                throw new IllegalStateException("could not login to userHandler! ");
            }
        } catch (RemoteException e) {
            LOG.error(e);
        } catch (UserHandlerException e) {
            LOG.error(e);
        }
        return user;
    }

    /**
     * Static, so every instance loaded by the same class loader shares it. It is set only inside
     * the loop, so a refresh that finds no persisted sources leaves it false, and the next refresh
     * queries the DAO again.
     */
    static boolean alreadyProcessed =false;

    private void loadSources() throws Exception {
        // Logs in once and reuses the same user for every source in the list.
        XMUser user = getUser();

        List<XMSourceBean> persistedSources = sourceDao.loadSources();
        Iterator<XMSourceBean> iterator = persistedSources.iterator();
        while (iterator.hasNext()) {
            XMSourceBean sourceBean = iterator.next();
            LOG.info("loading source def from RDBMS: " + sourceBean);

            // load source model
            Model sourceConf = RDF2Go.getModelFactory()
                    .createModel();
            sourceConf.open();
            try {

                // The stored text is parsed as RDF/XML. A parse error is printed, and the source
                // is still instantiated with whatever the model holds.
                sourceConf.readFrom(new StringReader(sourceBean.getSourceModel()),
                        Syntax.RdfXml);

            } catch (ModelRuntimeException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // instantiate source using source model
            sourceHandler.instantiateNewSource(Utils.toURI(sourceBean.getSourceType()),
                    SemUtils.getXMRDFModel(sourceConf), user);
            sourceConf.close();
            alreadyProcessed = true;
        }
    }

    public void onApplicationEvent(ApplicationEvent event) {

        if (event instanceof ContextRefreshedEvent) {
            LOG.debug("Spring APP EVENT: " + event
                    + " loading persisted sources ");
            try {
                // Exceptions from loading are printed rather than rethrown, so the refresh itself
                // continues.
                if (!alreadyProcessed) loadSources();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (event instanceof ContextClosedEvent) {
            LOG.debug("Spring APP EVENT: " + event);
        }
        else {
            LOG.debug("EVENT - " + event);
        }

    }
}
