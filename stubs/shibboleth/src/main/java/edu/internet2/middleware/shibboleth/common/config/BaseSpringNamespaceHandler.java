/*
 * Stand-in for the Shibboleth IdP 2's BaseSpringNamespaceHandler (the IdP can't be had): a plain replacement
 * with only the members the KShield login handler, its configuration and the runner use.
 */
package edu.internet2.middleware.shibboleth.common.config;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.opensaml.xml.util.XMLHelper;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.NamespaceHandler;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A namespace handler whose parsers are chosen by the element's xsi:type, else by its name */
public abstract class BaseSpringNamespaceHandler implements NamespaceHandler {
    private final Map<QName, BeanDefinitionParser> parsers = new HashMap<QName, BeanDefinitionParser>();

    protected void registerBeanDefinitionParser(QName type, BeanDefinitionParser parser) {
        parsers.put(type, parser);
    }

    private static QName typeOf(Element element) {
        QName type = XMLHelper.getXSIType(element);
        return type != null ? type : XMLHelper.getNodeQName(element);
    }

    @Override
    public BeanDefinition parse(Element element, ParserContext context) {
        BeanDefinitionParser parser = parsers.get(typeOf(element));
        if (parser != null) {
            return parser.parse(element, context);
        }
        // an element of this namespace whose xsi:type another namespace defines
        NamespaceHandler typeHandler = handlerFor(element, context);
        if (typeHandler == this) {
            context.getReaderContext().fatal("No parser for " + typeOf(element), element);
        }
        return typeHandler.parse(element, context);
    }

    @Override
    public BeanDefinitionHolder decorate(Node node, BeanDefinitionHolder definition, ParserContext context) {
        return definition;
    }

    /** The namespace handler registered for the element's type */
    static NamespaceHandler handlerFor(Element element, ParserContext context) {
        String namespace = typeOf(element).getNamespaceURI();
        NamespaceHandler handler = context.getReaderContext().getNamespaceHandlerResolver().resolve(namespace);
        if (handler == null) {
            context.getReaderContext().fatal("No namespace handler for " + namespace, element);
        }
        return handler;
    }
}
