package com.meltarix.portal.mobilemessenger.protocol.xmpp

import com.meltarix.portal.mobilemessenger.xmpp.XmlBuilderKt
import com.meltarix.portal.mobilemessenger.xmpp.XmlUtilsKt
import org.jivesoftware.smack.util.XmlStringBuilder
import org.xmlpull.v1.XmlPullParser

// XmlBuilderKt's and XmlUtilsKt's XML helpers in the form Kotlin callers use: as extensions.

/** A fresh builder that [init] appends to. */
fun buildXml(init: XmlStringBuilder.() -> Unit): XmlStringBuilder = XmlBuilderKt.buildXml(init)

fun XmlStringBuilder.appendElement(name: String, attributes: Map<String, String> = emptyMap(), body: () -> Unit): XmlStringBuilder =
        XmlBuilderKt.appendElement(this, name, attributes, body)

fun XmlStringBuilder.appendTextElement(name: String, text: String?): XmlStringBuilder =
        XmlBuilderKt.appendTextElement(this, name, text)

/** From a start tag, skips to its matching end tag. */
fun XmlPullParser.skipSubTree() = XmlUtilsKt.skipSubTree(this)
