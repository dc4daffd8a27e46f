/*
 * Stands in for the data store of the app's backend (album API server and Kakao account service):
 * the records the stand-in server (StubServer) keeps in memory. Nothing here is sent as is; Api
 * renders these records into the JSON the app's models read.
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Model {

    private Model() {
    }

    /** A Kakao account; once registered it is also an album user. */
    static final class Person {
        final long userId;
        final long kakaoId;
        final String code;
        final String kakaoNickname;
        /** null once the Kakao account is no longer linked to KakaoTalk */
        String hashedTalkId;
        final String email;
        boolean registered;
        String nickname;
        String profileImageUrl;
        String agreedVersion;
        String pushToken;
        String deviceUuid;
        long lastListTime;
        final Set<Person> friends = new LinkedHashSet<Person>();
        final List<Meta> metas = new ArrayList<Meta>();
        final Set<String> metaKeys = new HashSet<String>();
        final Set<String> ignoredSuggestions = new HashSet<String>();
        /** suggestion key -> time it first appeared */
        final Map<String, Long> suggestionsSeen = new HashMap<String, Long>();
        final List<Box> boxes = new ArrayList<Box>();
        /** newest first */
        final List<Notice> notices = new ArrayList<Notice>();

        Person(long userId, long kakaoId, String code, String hashedTalkId) {
            this.userId = userId;
            this.kakaoId = kakaoId;
            this.code = code;
            this.kakaoNickname = code;
            this.hashedTalkId = hashedTalkId;
            this.email = "user" + kakaoId + "@example.com";
        }

        String name() {
            return nickname != null ? nickname : kakaoNickname;
        }
    }

    static final class Token {
        final String value;
        final Person person;
        /** true for a Kakao account token, false for an album API token */
        final boolean kakao;
        final long expires;
        final String refresh;

        Token(String value, Person person, boolean kakao, long expires, String refresh) {
            this.value = value;
            this.person = person;
            this.kakao = kakao;
            this.expires = expires;
            this.refresh = refresh;
        }
    }

    static final class Album {
        final long id;
        Person owner;
        final long created;
        String title;
        String date;
        String createType;
        String createKey;
        String photoSort;
        String inviteKey;
        int userLimit;
        int photoLimit;
        boolean membersModify;
        long updated;
        long photoUpdated;
        long commentUpdated;
        long lastPhotoUserId;
        long lastCommentUserId;
        long mainPhotoId;
        final Map<Person, Member> members = new LinkedHashMap<Person, Member>();
        final List<Invite> invites = new ArrayList<Invite>();
        final List<Photo> photos = new ArrayList<Photo>();
        /** album-level comments, oldest first */
        final List<Comment> comments = new ArrayList<Comment>();
        /** photos uploaded per person since the last "new photo" notification */
        final Map<Person, Integer> unannounced = new HashMap<Person, Integer>();

        Album(long id, Person owner, long created) {
            this.id = id;
            this.owner = owner;
            this.created = created;
            this.updated = created;
        }

        String displayTitle() {
            return title != null ? title : date;
        }
    }

    /** One person's membership in an album, with that person's own settings for it. */
    static final class Member {
        final long joined;
        long lastSeen;
        boolean favorite;
        Box box;
        final List<String> tags = new ArrayList<String>();

        Member(long joined) {
            this.joined = joined;
        }
    }

    static final class Invite {
        final Person inviter;
        final long kakaoId;
        final String hashedTalkId;

        Invite(Person inviter, long kakaoId, String hashedTalkId) {
            this.inviter = inviter;
            this.kakaoId = kakaoId;
            this.hashedTalkId = hashedTalkId;
        }
    }

    static final class Photo {
        final long id;
        final Album album;
        final Person user;
        final long created;
        long updated;
        String filename;
        String checksum;
        String deviceUuid;
        String path;
        String timestamp;
        Double lat;
        Double lng;
        int width;
        int height;
        String caption;
        /** oldest first */
        final List<Comment> comments = new ArrayList<Comment>();
        /** person -> time liked */
        final Map<Person, Long> likes = new LinkedHashMap<Person, Long>();

        Photo(long id, Album album, Person user, long created) {
            this.id = id;
            this.album = album;
            this.user = user;
            this.created = created;
            this.updated = created;
        }
    }

    static final class Comment {
        final long id;
        final Person user;
        final String text;
        final long created;
        final long albumId;
        final long photoId;

        Comment(long id, Person user, String text, long created, long albumId, long photoId) {
            this.id = id;
            this.user = user;
            this.text = text;
            this.created = created;
            this.albumId = albumId;
            this.photoId = photoId;
        }
    }

    static final class Box {
        final long id;
        String name;
        String color;
        int order;

        Box(long id, String name, String color, int order) {
            this.id = id;
            this.name = name;
            this.color = color;
            this.order = order;
        }
    }

    static final class Notice {
        final String type;
        final String title;
        final String subtitle;
        final long time;
        final Person sender;
        final Map<String, Object> extras;
        boolean read;

        Notice(String type, String title, String subtitle, long time, Person sender, Map<String, Object> extras) {
            this.type = type;
            this.title = title;
            this.subtitle = subtitle;
            this.time = time;
            this.sender = sender;
            this.extras = extras;
        }
    }

    /** A photo's place and time, as uploaded from the device's photo metadata. */
    static final class Meta {
        final double lat;
        final double lng;
        final long time;
        final String day;

        Meta(double lat, double lng, long time, String day) {
            this.lat = lat;
            this.lng = lng;
            this.time = time;
            this.day = day;
        }
    }
}
