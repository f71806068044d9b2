/*
 * Static helpers for writing XML in a nested style on Smack's XmlStringBuilder: buildXml creates
 * one builder and hands it to a callback, and inside that callback appendElement and
 * appendTextElement write onto the same builder. The body callbacks of appendElement take no
 * argument, so they must capture the builder themselves to write child content between the opening
 * and closing tags.
 */
package com.meltarix.portal.mobilemessenger.xmpp;

import java.util.Map;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.jivesoftware.smack.util.XmlStringBuilder;

public final class XmlBuilderKt {
    public static final XmlStringBuilder buildXml(Function1<? super XmlStringBuilder, Unit> init) {
        Intrinsics.checkParameterIsNotNull(init, "init");
        XmlStringBuilder xmlStringBuilder = new XmlStringBuilder();
        init.invoke(xmlStringBuilder);
        return xmlStringBuilder;
    }

    /**
     * Shortcut for an element with no attributes, which forwards an empty map to the full
     * overload.
     */
    public static XmlStringBuilder appendElement(XmlStringBuilder $receiver, String name, Function0 body) {
        return appendElement($receiver, name, MapsKt.emptyMap(), (Function0<Unit>) body);
    }

    public static final XmlStringBuilder appendElement(XmlStringBuilder $receiver, String name, Map<String, String> attributes, Function0<Unit> body) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(attributes, "attributes");
        Intrinsics.checkParameterIsNotNull(body, "body");
        // The tag is written half open so every attribute can be added before the '>' is emitted.
        // Anything the body writes then lands inside the element, and closeElement ends it.
        // Attributes appear in the map's iteration order.
        $receiver.halfOpenElement(name);
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            $receiver.attribute(entry.getKey(), entry.getValue());
        }
        $receiver.rightAngleBracket();
        body.invoke();
        $receiver.closeElement(name);
        return $receiver;
    }

    public static final XmlStringBuilder appendTextElement(XmlStringBuilder $receiver, String name, String text) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(name, "name");
        $receiver.element(name, text);
        return $receiver;
    }
}
