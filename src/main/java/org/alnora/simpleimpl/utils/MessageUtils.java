/*
 * Builds and reads XMMessage objects that carry name/value features: URI strings for a document,
 * domain and COMM repositories, repositories to add or delete, a module, and error and correction
 * types. The createXMessage overloads fill fixed-size arrays in a fixed order. addValue grows an
 * existing array by one slot. Every typed getter goes through getUri and getValue, which scan the
 * array by feature name. Values are stored as strings, so URIs go in through toString and are
 * parsed again on the way out.
 */
package org.alnora.simpleimpl.utils;

import java.net.URI;
import java.net.URISyntaxException;

import org.alnora.kernel.dto.XMMessage;
import org.alnora.kernel.dto.XMMessageFeature;

public class MessageUtils {

    /**
     * Returns null when the feature is absent or its value is null; a value that is present but
     * malformed makes the URI constructor throw URISyntaxException instead.
     */
    public static URI getUri(XMMessage message, String featureName) throws URISyntaxException {
        String uri = MessageUtils.getValue(message, featureName);
        if (uri == null)
            return null;
        return new URI(uri);
    }

    public static URI getDocumentUri(XMMessage message) throws URISyntaxException {
        return MessageUtils.getUri(message, XMMessageFeature.DOCUMENT_FEATURE_NAME);
    }

    public static URI getDomainRepositoryUri(XMMessage message) throws URISyntaxException {
        return MessageUtils.getUri(message, XMMessageFeature.DOMAIN_REPOSITORY_FEATURE_NAME);
    }

    public static URI getCOMMRepositoryUri(XMMessage message) throws URISyntaxException {
        return MessageUtils.getUri(message, XMMessageFeature.COMM_REPOSITORY_FEATURE_NAME);
    }

    /**
     * Always builds three features in the order document, domain repository, COMM repository. A
     * null argument still yields its feature with a null value, so getValue returns null for that
     * name.
     */
    public static XMMessage createXMessage(URI document, URI localDomainRepository, URI localCommRepository) {
        XMMessageFeature[] messageFeatures = new XMMessageFeature[3];
        String documentValue = null;
        if (document != null)
            documentValue = document.toString();
        messageFeatures[0] = new XMMessageFeature(XMMessageFeature.DOCUMENT_FEATURE_NAME, documentValue);
        String localDomainRepositoryValue = null;
        if (localDomainRepository != null)
            localDomainRepositoryValue = localDomainRepository.toString();
        messageFeatures[1] = new XMMessageFeature(XMMessageFeature.DOMAIN_REPOSITORY_FEATURE_NAME,
                localDomainRepositoryValue);
        String localCommRepositoryValue = null;
        if (localCommRepository != null)
            localCommRepositoryValue = localCommRepository.toString();
        messageFeatures[2] = new XMMessageFeature(XMMessageFeature.COMM_REPOSITORY_FEATURE_NAME,
                localCommRepositoryValue);
        return new XMMessage(messageFeatures);
    }

    /**
     * Single-feature variant: the repository getters on the result return null because those names
     * are absent.
     */
    public static XMMessage createXMessage(URI document) {
        XMMessageFeature[] messageFeatures = new XMMessageFeature[1];
        String documentValue = null;
        if (document != null)
            documentValue = document.toString();
        messageFeatures[0] = new XMMessageFeature(XMMessageFeature.DOCUMENT_FEATURE_NAME, documentValue);
        return new XMMessage(messageFeatures);
    }

    /**
     * Scans the whole array without stopping early, so when a name occurs twice the last match
     * wins; for example, features [document=a, document=b] give b. A null message or feature array
     * fails here with a NullPointerException.
     */
    public static String getValue(XMMessage message, String featureName) {
        String value = null;
        XMMessageFeature[] messageFeatures = message.getFeatures();
        for (int i = 0; i < messageFeatures.length; i++) {
            if (messageFeatures[i].getName().equals(featureName)) {
                value = messageFeatures[i].getValue();
            }
        }
        return value;
    }

    /**
     * A null name or value is ignored and the message is returned as given, which may be null.
     * Otherwise the features are copied into an array one slot longer and the new one goes last;
     * for example, three features become four, with the new one at index 3. Duplicates are not
     * checked, and because getValue keeps the last match, an added value shadows an earlier one of
     * the same name.
     */
    public static XMMessage addValue(XMMessage message, String featureName, String featureValue) {
        if (featureName == null || featureValue == null)
            return message;
        // A missing message is replaced by a new one, so callers must keep the returned reference
        // rather than their argument.
        if (message == null)
            message = new XMMessage();
        XMMessageFeature[] messageFeatures = message.getFeatures();
        XMMessageFeature[] messageFeaturesNew;
        // A message with no feature array gets a one-slot array that holds only the new feature.
        if (messageFeatures != null) {
            messageFeaturesNew = new XMMessageFeature[messageFeatures.length + 1];
            for (int i = 0; i < messageFeatures.length; i++) {
                messageFeaturesNew[i] = messageFeatures[i];
            }
        } else
            messageFeaturesNew = new XMMessageFeature[1];
        messageFeaturesNew[messageFeaturesNew.length - 1] = new XMMessageFeature(featureName, featureValue);
        message.setFeatures(messageFeaturesNew);
        return message;
    }

    /**
     * The null check comes before toString, which would throw on a null URI.
     */
    public static XMMessage addValue(XMMessage message, String featureName, URI featureValue) {
        if (featureName == null || featureValue == null)
            return message;
        return addValue(message, featureName, featureValue.toString());
    }

    /**
     * Five-slot variant for repository changes, in this order: document, domain and COMM
     * repositories to delete, then domain and COMM repositories to add. As in the three-argument
     * overload, null arguments become features with null values.
     */
    public static XMMessage createXMessage(URI document, URI localDomainRepositoryToDelete,
            URI localCommRepositoryToDelete, URI localDomainRepositoryToAdd, URI localCommRepositoryToAdd) {
        XMMessageFeature[] messageFeatures = new XMMessageFeature[5];
        String documentValue = null;
        if (document != null)
            documentValue = document.toString();
        messageFeatures[0] = new XMMessageFeature(XMMessageFeature.DOCUMENT_FEATURE_NAME, documentValue);
        String localDomainRepositoryToDeleteValue = null;
        if (localDomainRepositoryToDelete != null)
            localDomainRepositoryToDeleteValue = localDomainRepositoryToDelete.toString();
        messageFeatures[1] = new XMMessageFeature(XMMessageFeature.DOMAIN_REPOSITORY_DELETE_FEATURE_NAME,
                localDomainRepositoryToDeleteValue);
        String localCommRepositoryToDeleteValue = null;
        if (localCommRepositoryToDelete != null)
            localCommRepositoryToDeleteValue = localCommRepositoryToDelete.toString();
        messageFeatures[2] = new XMMessageFeature(XMMessageFeature.COMM_REPOSITORY_DELETE_FEATURE_NAME,
                localCommRepositoryToDeleteValue);
        String localDomainRepositoryToAddValue = null;
        if (localDomainRepositoryToAdd != null)
            localDomainRepositoryToAddValue = localDomainRepositoryToAdd.toString();
        messageFeatures[3] = new XMMessageFeature(XMMessageFeature.DOMAIN_REPOSITORY_ADD_FEATURE_NAME,
                localDomainRepositoryToAddValue);
        String localCommRepositoryToAddValue = null;
        if (localCommRepositoryToAdd != null)
            localCommRepositoryToAddValue = localCommRepositoryToAdd.toString();
        messageFeatures[4] = new XMMessageFeature(XMMessageFeature.COMM_REPOSITORY_ADD_FEATURE_NAME,
                localCommRepositoryToAddValue);
        return new XMMessage(messageFeatures);
    }

    public static URI getDomainRepositoryToDeleteUri(XMMessage message) throws URISyntaxException {
        return MessageUtils.getUri(message, XMMessageFeature.DOMAIN_REPOSITORY_DELETE_FEATURE_NAME);
    }

    public static URI getCOMMRepositoryToDeleteUri(XMMessage message) throws URISyntaxException {
        return MessageUtils.getUri(message, XMMessageFeature.COMM_REPOSITORY_DELETE_FEATURE_NAME);
    }

    public static URI getDomainRepositoryToAddUri(XMMessage message) throws URISyntaxException {
        return MessageUtils.getUri(message, XMMessageFeature.DOMAIN_REPOSITORY_ADD_FEATURE_NAME);
    }

    public static URI getCOMMRepositoryToAddUri(XMMessage message) throws URISyntaxException {
        return MessageUtils.getUri(message, XMMessageFeature.COMM_REPOSITORY_ADD_FEATURE_NAME);
    }

    public static URI getModuleUri(XMMessage message) throws URISyntaxException {
        return MessageUtils.getUri(message, XMMessageFeature.MODULE_FEATURE_NAME);
    }

    /**
     * Error and correction types come back as raw strings and are not parsed, so they need not be
     * valid URI syntax.
     */
    public static String getErrorType(XMMessage message) {
        return MessageUtils.getValue(message, XMMessageFeature.ERROR_TYPE_FEATURE_NAME);
    }

    public static String getCorrectionType(XMMessage message) {
        return MessageUtils.getValue(message, XMMessageFeature.CORRECTION_TYPE_FEATURE_NAME);
    }

}
