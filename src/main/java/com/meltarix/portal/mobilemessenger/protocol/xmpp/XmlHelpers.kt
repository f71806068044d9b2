package com.meltarix.portal.mobilemessenger.protocol.xmpp

import org.jivesoftware.smack.util.XmlStringBuilder
import org.xmlpull.v1.XmlPullParser

/** A fresh builder that [init] appends to. */
fun buildXml(init: XmlStringBuilder.() -> Unit): XmlStringBuilder = XmlStringBuilder().apply(init)

fun XmlStringBuilder.appendTextElement(name: String, text: String): XmlStringBuilder = element(name, text)

/** From a start tag, skips to its matching end tag. */
fun XmlPullParser.skipSubTree() {
    if (eventType != XmlPullParser.START_TAG) return
    var open = 1
    while (open != 0) {
        when (next()) {
            XmlPullParser.START_TAG -> open++
            XmlPullParser.END_TAG -> open--
        }
    }
}
