/*
 * Turns a server profile reply into a ProfileData object. The nested provider walks the query
 * element's children and copies the text of each known tag into a profile field. The IQ instance
 * exists only to carry that parsed profile. It cannot serialize it, and writes a placeholder
 * element instead.
 */
package com.meltarix.portal.mobilemessenger.xmpp.profile;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.util.StringUtils;
import com.meltarix.portal.mobilemessenger.xmpp.model.ProfileData;

import java.io.IOException;
import java.text.ParseException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.jxmpp.util.XmppDateTime;

final public class ProfileQueryResultIQ extends IQ {

    /**
     * Null when the reply's vsn value was not a number, so callers must check it before use.
     */
    public final ProfileData profile;

    protected ProfileQueryResultIQ(final ProfileData profile) {
        super("query", "urn:1and1:xmpp:profile");
        setType(Type.result);
        this.profile = profile;
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(final IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // Outgoing serialization is not supported. Any attempt produces only the placeholder
        // element, not the profile data.
        xml.emptyElement("no-xml-builder");
        return xml;
    }

    public static final class ProfileQueryResultProvider extends IQProvider {
        @Override
        public Element parse(final XmlPullParser parser, final int initialDepth)
                throws XmlPullParserException, IOException, SmackException {

            final ProfileData profile = new ProfileData();

            // The parser starts on the opening query tag, so the loop first steps past it. The
            // loop then runs until the matching query end tag.
            int eventType = parser.next();
            for (; !(eventType == XmlPullParser.END_TAG && "query".equals(parser.getName())); eventType =
                    parser.next()) {

                // Only start tags are handled, and unknown tag names are skipped. nextText reads
                // the element's text and moves the parser to its end tag, so the next loop step
                // continues with the following sibling.
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if ("vsn".equals(tagName)) {
                        try {
                            // A bad version aborts the whole parse. The method returns at once
                            // with a null profile, and fields parsed so far are discarded.
                            profile.version = Long.parseLong(parser.nextText());
                        } catch (NumberFormatException e) {
                            Logger2.warn("ProfileQueryResultIQ", "Could not parse version", e);
                            return new ProfileQueryResultIQ(null);
                        }
                    } else if ("nickname".equals(tagName)) {
                        profile.name = parser.nextText();
                    } else if ("picture".equals(tagName)) {
                        try {
                            // A decoding failure, surfacing as a RuntimeException, is only logged.
                            // The image is left unset and parsing carries on.
                            profile.setImage(StringUtils.decodeBase64(parser.nextText()));
                        } catch (RuntimeException e) {
                            Logger2.warn("ProfileQueryResultIQ", "Could not parse picture", e);
                        }
                    } else if ("last_online".equals(tagName)) {
                        try {
                            // A date that cannot be parsed is logged and skipped, in the same way
                            // as the picture.
                            profile.created = XmppDateTime.parseDate(parser.nextText());
                        } catch (ParseException e) {
                            Logger2.warn("ProfileQueryResultIQ", "Could not parse date", e);
                        }
                    } else if ("status".equals(tagName)) {
                        profile.status = parser.nextText();
                    } else if ("time_zone".equals(tagName)) {
                        profile.avatarUrl = parser.nextText();
                    } else if ("enabled".equals(tagName)) {
                        // parseBoolean yields true only for "true" in any letter case. Any other
                        // text, such as "1" or "yes", yields false.
                        profile.verified = Boolean.parseBoolean(parser.nextText());
                    } else if ("phone".equals(tagName)) {
                        profile.email = parser.nextText();
                    } else if ("juid".equals(tagName)) {
                        profile.juid = parser.nextText();
                    }
                }
            }

            return new ProfileQueryResultIQ(profile);
        }
    }
}
