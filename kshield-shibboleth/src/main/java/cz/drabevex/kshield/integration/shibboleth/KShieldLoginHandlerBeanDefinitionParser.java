/*
 * Turns a KShieldLogin configuration element into a bean definition for the KeyShield login
 * handler factory. doParse first applies the shared login handler settings, then requires a
 * serverUrl attribute, and then collects any nested LoginHandler elements as fallback handlers.
 */
package cz.drabevex.kshield.integration.shibboleth;

import edu.internet2.middleware.shibboleth.common.config.SpringConfigurationUtils;
import edu.internet2.middleware.shibboleth.idp.config.profile.authn.AbstractLoginHandlerBeanDefinitionParser;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.opensaml.xml.util.DatatypeHelper;
import org.opensaml.xml.util.XMLHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Configuration parser for Shibboleth 2 IdP handler.
 */
public class KShieldLoginHandlerBeanDefinitionParser extends AbstractLoginHandlerBeanDefinitionParser {

    /**
     * Configuration element schema type.
     */
    public static final QName SCHEMA_TYPE =
            new QName(KShieldLoginHandlerNamespaceHandler.NAMESPACE, "KShieldLogin");

    /**
     * Logger.
     */
    private final Logger log = LoggerFactory.getLogger(KShieldLoginHandlerBeanDefinitionParser.class);


    /**
     * {@inheritDoc}
     */
    @Override
    protected Class<?> getBeanClass(Element element) {
        // The setters of this factory receive the serverUrl and fallbackHandlers properties that
        // doParse adds.
        return KShieldLoginHandlerFactoryBean.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doParse(Element config, ParserContext context, BeanDefinitionBuilder builder) {
        super.doParse(config, builder);
        // A missing or whitespace-only attribute trims to null, so it fails the check below.
        String url = DatatypeHelper.safeTrimOrNullString(config.getAttributeNS(null, "serverUrl"));
        if (url == null) {
            String msg = "No KeyShield SSO Server url specified.";
            log.error(msg);
            // Failing here stops the configuration load rather than building a handler with no
            // server.
            throw new BeanCreationException(msg);
        }
        log.debug("KeyShield SSO Server url: {}", url);
        builder.addPropertyValue("serverUrl", url);

        // Children are grouped by qualified name, so only LoginHandler elements in this handler's
        // namespace become fallbacks.
        Map<QName, List<Element>> configChildren = XMLHelper.getChildElements(config);
        List<Element> children = configChildren.get(new QName(
                KShieldLoginHandlerNamespaceHandler.NAMESPACE, "LoginHandler"));
        // With no such child the property stays unset, so the factory passes null and the handler
        // has no fallbacks.
        if (children != null && !children.isEmpty()) {
            log.debug("{} fallback login handler definitions found", children.size());
            // Each child is parsed as its own custom bean definition, and the handler later keys
            // each one by its supported methods.
            ManagedList fallbackHandlers = SpringConfigurationUtils.parseInnerCustomElements(children, context);
            builder.addPropertyValue("fallbackHandlers", fallbackHandlers);
        }
    }
}
