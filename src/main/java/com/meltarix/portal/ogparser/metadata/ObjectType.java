/*
 * Models the OpenGraph og:type value as a fixed set of singleton subclasses, each carrying its key
 * string, plus CustomType for keys outside that set. fromKey scans ALL_TYPES for an exact key
 * match and returns the shared singleton, or builds a new CustomType when nothing matches. Because
 * ObjectType declares no equals, comparisons are by identity: known types compare equal through
 * their shared INSTANCE, but two CustomType objects built from the same key do not.
 */
package com.meltarix.portal.ogparser.metadata;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

/**
 * Subclasses represent the different types of objects supported by basic metadata information.
 */
public abstract class ObjectType {
    public static final ObjectTypeCompanion COMPANION = new ObjectTypeCompanion();
    /**
     * ALL_TYPES holds fourteen singletons and is the only set fromKey searches; UnknownType is not
     * in it, so fromKey("") yields a new CustomType rather than UnknownType.INSTANCE. Every key in
     * the list is distinct, so the first match is also the only one.
     */
    public static final List<ObjectType> ALL_TYPES = CollectionsKt.listOf(new ObjectType[]{
            MusicType.INSTANCE, MusicSongType.INSTANCE,
            MusicAlbumType.INSTANCE, MusicPlaylistType.INSTANCE, MusicRadioStationType.INSTANCE, VideoType.INSTANCE,
            VideoMovieType.INSTANCE, VideoEpisodeType.INSTANCE, VideoTvShowType.INSTANCE, VideoOtherType.INSTANCE,
            ArticleType.INSTANCE, BookType.INSTANCE, ProfileType.INSTANCE, WebsiteType.INSTANCE
    });
    /**
     * Package-private and compared with Intrinsics.areEqual in fromKey, which is plain String
     * equality and therefore case-sensitive.
     */
    final String key;

    /**
     * The private constructor limits subclasses to the ones nested here, and each of those except
     * CustomType has a private constructor of its own.
     */
    private ObjectType(String key) {
        this.key = key;
    }

    public static final class ObjectTypeCompanion {
        private ObjectTypeCompanion() {
        }

        /**
         * Returns the known type with the given key, or a {@link CustomType} if none matches.
         */
        public static ObjectType fromKey(String key) {
            Intrinsics.checkParameterIsNotNull(key, "key");
            Iterator iterator = ObjectType.ALL_TYPES.iterator();

            ObjectType type;
            // Walks ALL_TYPES in list order and stops at the first entry whose key passes Intrinsics.areEqual
            // against the argument. When the list runs out, type is reset to null so that the last
            // element examined is not returned.
            do {
                if (!iterator.hasNext()) {
                    type = null;
                    break;
                }

                type = (ObjectType) iterator.next();
            } while (!Intrinsics.areEqual(type.key, key));

            // e.g. "video.movie" returns VideoMovieType.INSTANCE, while "Video.Movie" or
            // "music.podcast" falls through to here.
            if (type == null) {
                // A fresh CustomType is built on each unmatched call; nothing is cached.
                type = new CustomType(key);
            }

            return type;
        }
    }

    /**
     * Like every listed type below, the private constructor and static INSTANCE make this the sole
     * MusicType, so fromKey results for known keys can be checked with ==.
     */
    public static final class MusicType extends ObjectType {
        public static final MusicType INSTANCE = new MusicType();

        private MusicType() {
            super("music");
        }
    }

    public static final class MusicSongType extends ObjectType {
        public static final MusicSongType INSTANCE = new MusicSongType();

        private MusicSongType() {
            super("music.song");
        }
    }

    public static final class MusicAlbumType extends ObjectType {
        public static final MusicAlbumType INSTANCE = new MusicAlbumType();

        private MusicAlbumType() {
            super("music.album");
        }
    }

    public static final class MusicPlaylistType extends ObjectType {
        public static final MusicPlaylistType INSTANCE = new MusicPlaylistType();

        private MusicPlaylistType() {
            super("music.playlist");
        }
    }

    public static final class MusicRadioStationType extends ObjectType {
        public static final MusicRadioStationType INSTANCE = new MusicRadioStationType();

        private MusicRadioStationType() {
            super("music.radio_station");
        }
    }

    public static final class VideoType extends ObjectType {
        public static final VideoType INSTANCE = new VideoType();

        private VideoType() {
            super("video");
        }
    }

    public static final class VideoMovieType extends ObjectType {
        public static final VideoMovieType INSTANCE = new VideoMovieType();

        private VideoMovieType() {
            super("video.movie");
        }
    }

    public static final class VideoEpisodeType extends ObjectType {
        public static final VideoEpisodeType INSTANCE = new VideoEpisodeType();

        private VideoEpisodeType() {
            super("video.episode");
        }
    }

    public static final class VideoTvShowType extends ObjectType {
        public static final VideoTvShowType INSTANCE = new VideoTvShowType();

        private VideoTvShowType() {
            super("video.tv_show");
        }
    }

    public static final class VideoOtherType extends ObjectType {
        public static final VideoOtherType INSTANCE = new VideoOtherType();

        private VideoOtherType() {
            super("video.other");
        }
    }

    public static final class ArticleType extends ObjectType {
        public static final ArticleType INSTANCE = new ArticleType();

        private ArticleType() {
            super("article");
        }
    }

    public static final class BookType extends ObjectType {
        public static final BookType INSTANCE = new BookType();

        private BookType() {
            super("book");
        }
    }

    public static final class ProfileType extends ObjectType {
        public static final ProfileType INSTANCE = new ProfileType();

        private ProfileType() {
            super("profile");
        }
    }

    public static final class WebsiteType extends ObjectType {
        public static final WebsiteType INSTANCE = new WebsiteType();

        private WebsiteType() {
            super("website");
        }
    }

    /**
     * Carries the empty-string key but is reachable only through INSTANCE, never through fromKey.
     */
    public static final class UnknownType extends ObjectType {
        public static final UnknownType INSTANCE = new UnknownType();

        private UnknownType() {
            super("");
        }
    }

    /**
     * The one subclass with a public constructor, used by fromKey for keys not found in ALL_TYPES.
     */
    public static final class CustomType extends ObjectType {
        public CustomType(String key) {
            // Java requires super(key) to come first, so the key is stored before Intrinsics.checkParameterIsNotNull sees it.
            super(key);
            Intrinsics.checkParameterIsNotNull(key, "key");
        }
    }
}
