package cz.drabevex.kshield.integration.shibboleth;

import edu.internet2.middleware.shibboleth.common.config.BaseSpringNamespaceHandler;

/**
 * Namespace handler for configuration of the Shibboleth 2 IdP handler.
 */
public class KShieldLoginHandlerNamespaceHandler extends BaseSpringNamespaceHandler {

    /**
     * Handler namespace.
     */
    public static final String NAMESPACE = "urn:mace:kshield:4.2:shibboleth:handler";

    /** {@inheritDoc} */
    public void init() {
        // Elements of type KShieldLogin in this namespace are handed to this parser, which builds
        // the factory bean.
        registerBeanDefinitionParser(KShieldLoginHandlerBeanDefinitionParser.SCHEMA_TYPE, new KShieldLoginHandlerBeanDefinitionParser());
    }
}
