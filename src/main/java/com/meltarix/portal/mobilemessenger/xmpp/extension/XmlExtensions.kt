package com.meltarix.portal.mobilemessenger.xmpp.extension

import com.meltarix.portal.mobilemessenger.xmpp.XmlBuilderKt
import com.meltarix.portal.mobilemessenger.xmpp.XmlUtilsKt
import org.jivesoftware.smack.util.XmlStringBuilder
import org.xmlpull.v1.XmlPullParser

// The XML helpers of XmlBuilderKt and XmlUtilsKt in the form Kotlin callers use: as extensions.

fun buildXml(init: XmlStringBuilder.() -> Unit): XmlStringBuilder = XmlBuilderKt.buildXml(init)

fun XmlStringBuilder.appendElement(name: String, attributes: Map<String, String> = emptyMap(), body: () -> Unit): XmlStringBuilder =
        XmlBuilderKt.appendElement(this, name, attributes, body)

fun XmlStringBuilder.appendTextElement(name: String, text: String?): XmlStringBuilder =
        XmlBuilderKt.appendTextElement(this, name, text)

fun XmlPullParser.skipSubTree() = XmlUtilsKt.skipSubTree(this)
