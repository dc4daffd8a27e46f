/*
 * Stands in for the app's backend (album API server, its OAuth token endpoint, the Kakao account
 * endpoints and the web pages): the routes of StubServer and the work behind them, on the records
 * of Model. Every answer comes from what earlier calls stored; the JSON keys are those of the
 * app's models (model2.*, model.Notification*, account.KakaoUser/FriendsInfo, auth.TokenResponse).
 * Paths are those AppConfig builds: api at the root, auth under /auth, media under /media, Kakao
 * under /kakao/v1 and /kakao/auth. POST and PUT are one on every write (the client's method names
 * swap them).
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.codehaus.jackson.JsonNode;

import stubserver.Model.Album;
import stubserver.Model.Box;
import stubserver.Model.Comment;
import stubserver.Model.Invite;
import stubserver.Model.Member;
import stubserver.Model.Meta;
import stubserver.Model.Notice;
import stubserver.Model.Person;
import stubserver.Model.Photo;
import stubserver.Model.Token;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.Part;
import stubserver.StubServer.Req;
import stubserver.StubServer.Resp;

final class Api {

    static final String AGREEMENT_VERSION = "1";
    static final String CURRENT_VERSION = "1.0";
    static final String MINIMUM_VERSION = "1.0";
    static final long TOKEN_SECONDS = 12 * 60 * 60;
    static final int USER_LIMIT = 50;
    /** days with at least this many located photos become album suggestions */
    static final int MIN_SUGGEST_PHOTOS = 3;
    static final String[] TAGS = {"travel", "family", "friends", "food", "party", "baby", "pet", "nature"};
    static final int[] TAG_COLORS = {0x4a90d9, 0xe0604f, 0xf5a623, 0x7ed321, 0xbd10e0, 0xf8b4c8, 0x8b572a, 0x417505};
    static final String[] BOX_COLORS = {"#f26d7d", "#f9ad81", "#fdc68a", "#82ca9c", "#7accc8", "#6dcff6", "#8493ca", "#a187be"};
    static final int MAX_BOXES = 20;
    static final int ALBUM_PHOTO_LIMIT = 1000;

    int userPhotoLimit = 5000;
    /** the service-wide emergency notice shown at start, and when it was published */
    String emergencyNotice;
    long emergencyNoticeDate;
    String baseUrl = "";

    private long nextId = 3000000000L;
    private final long started = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Person> byCode = new HashMap<String, Person>();
    private final Map<Long, Person> byKakaoId = new HashMap<Long, Person>();
    private final Map<Long, Person> byUserId = new HashMap<Long, Person>();
    private final Map<String, Token> accessTokens = new HashMap<String, Token>();
    private final Map<String, Token> refreshTokens = new HashMap<String, Token>();
    private final Map<Long, Album> albums = new LinkedHashMap<Long, Album>();
    private final Map<Long, Photo> photos = new HashMap<Long, Photo>();
    private final Map<String, byte[]> media = new HashMap<String, byte[]>();
    /** service notices, newest first */
    private final List<Notice> announcements = new ArrayList<Notice>();
    private Person service;

    Api() {
        for (int i = 0; i < TAGS.length; i++) {
            media.put("/tags/" + TAGS[i] + ".png", StubServer.png(48, 48, TAG_COLORS[i]));
        }
    }

    Resp handle(Req r) {
        try {
            return route(r);
        } catch (ApiError e) {
            return e.toResp();
        } catch (RuntimeException e) {
            return new ApiError(500, "internal_error", -103, String.valueOf(e)).toResp();
        }
    }

    // ------------------------------------------------------------------ routes

    private Resp route(Req r) {
        final String p = r.path;
        final boolean get = r.method.equals("GET");
        final boolean del = r.method.equals("DELETE");
        final boolean w = r.isWrite();
        String[] a;

        // open: media, web pages, sign-in, report
        if (get && p.startsWith("/media/")) {
            return media(p.substring("/media".length()));
        }
        if (get && (a = match(p, "/web/*")) != null) {
            return webPage(a[0]);
        }
        if (get && ((a = match(p, "/agreements/*")) != null || (a = match(p, "/auth/v1/terms/*")) != null)) {
            return termsPage(a[0]);
        }
        if (w && p.equals("/auth/oauth/token")) {
            return Resp.json(token(r, false));
        }
        if (w && p.equals("/kakao/auth/oauth/token")) {
            return Resp.json(token(r, true));
        }
        if (get && p.equals("/kakao/v1/users/me.json")) {
            Map<String, Object> me = kakaoUserJson(kakaoAuth(r));
            me.put("status", 0);
            return Resp.json(me);
        }
        if (p.equals("/kakao/v1/accounts/logout.json")) {
            revoke(kakaoAuth(r), true);
            return Resp.json(map("status", 0, "message", "success"));
        }
        if (w && p.equals("/auth/v1/users")) {
            return Resp.json(userJson(register(codeParam(r))));
        }
        if (get && p.equals("/auth/v1/users/check")) {
            Person person = resolveCode(codeParam(r), false);
            return Resp.json(person != null && person.registered);
        }
        if (get && p.equals("/agreements")) {
            return Resp.json(agreementSet(optionalPerson(r)));
        }
        if (w && p.equals("/report")) {
            return Resp.empty();
        }

        final Person me = auth(r);

        // user, app, agreements
        if (get && p.equals("/auth/v1/users/email")) {
            return Resp.text("text/plain", me.email);
        }
        if (get && p.equals("/app/check")) {
            return Resp.json(appCheck(me, r));
        }
        if (get && p.equals("/app/version")) {
            return Resp.json(map("osType", "android", "currentVersion", CURRENT_VERSION, "minimumVersion", MINIMUM_VERSION));
        }
        if (w && p.equals("/agreements")) {
            me.agreedVersion = text(r.json(), "agreementVersion");
            return Resp.empty();
        }
        if (w && p.equals("/users/me")) {
            return Resp.json(userJson(updateUser(me, r.json())));
        }
        if (del && p.equals("/users/me")) {
            unregister(me);
            return Resp.empty();
        }
        if (w && p.equals("/users/me/image")) {
            return Resp.text("text/plain", storeMedia("/profiles/" + me.userId + "-", firstPart(r, "upload").data));
        }
        if (w && p.equals("/users/me/logout")) {
            revoke(me, false);
            return Resp.empty();
        }
        if (w && p.equals("/users/me/pushtoken")) {
            String info = r.header("X-Kakao-DeviceInfo");
            me.deviceUuid = deviceUuid(r);
            me.pushToken = info == null ? null : info.substring(info.lastIndexOf(';') + 1);
            return Resp.empty();
        }
        if (get && p.equals("/friends")) {
            return Resp.json(friends(me));
        }
        if (get && p.equals("/main")) {
            return Resp.json(menu(me));
        }

        // notices
        if (get && p.equals("/notices")) {
            return noticesPage(me, r);
        }
        if (get && p.equals("/notices/newcount")) {
            return Resp.json(unread(me));
        }

        // metadata and suggestions
        if (w && (p.equals("/initial") || p.equals("/metadata"))) {
            addMetas(me, r.json());
            return p.equals("/initial") ? Resp.json(new LinkedHashMap<String, Object>()) : Resp.empty();
        }
        if (get && p.equals("/suggestions/me")) {
            return Resp.json(suggestions(me));
        }
        if (get && p.equals("/suggestions/check")) {
            long last = 0;
            for (Map<String, Object> s : suggestions(me)) {
                Long seen = me.suggestionsSeen.get(s.get("key"));
                last = Math.max(last, seen == null ? 0 : seen);
            }
            return Resp.json(map("last", last));
        }
        if (w && p.equals("/suggestions/ignore")) {
            String keys = text(r.json(), "key");
            if (keys != null) {
                for (String key : keys.split(",")) {
                    me.ignoredSuggestions.add(key.trim());
                }
            }
            return Resp.empty();
        }

        // photos
        if (get && p.equals("/photos/dump")) {
            List<Object> dump = new ArrayList<Object>();
            for (Photo ph : photos.values()) {
                if (ph.user == me) {
                    dump.add(map("f", ph.filename, "c", ph.checksum));
                }
            }
            return Resp.json(dump);
        }
        if (w && p.equals("/photos/copy")) {
            return Resp.json(copyPhotos(me, r));
        }
        if (w && (a = match(p, "/photos/*/notice")) != null) {
            Photo ph = photo(a[0]);
            member(ph.album, me, "album_access_forbidden", -300);
            announcePhotos(ph.album, me, ph);
            return Resp.empty();
        }
        if ((a = match(p, "/photos/*")) != null) {
            Photo ph = photo(a[0]);
            if (get) {
                if (!ph.album.members.containsKey(me) && invite(ph.album, me) == null) {
                    throw new ApiError(403, "photo_access_forbidden", -301, "not a member of the photo's album");
                }
                return Resp.json(photoJson(ph, me));
            }
            if (w) {
                return setCaption(me, ph, r.json());
            }
            if (del) {
                deletePhoto(me, ph);
                return Resp.empty();
            }
        }
        if ((a = match(p, "/photos/*/likes")) != null) {
            Photo ph = photo(a[0]);
            member(ph.album, me, "photo_access_forbidden", -301);
            if (get) {
                List<Object> likes = new ArrayList<Object>();
                for (Person liker : ph.likes.keySet()) {
                    likes.add(map("user", userJson(liker)));
                }
                return Resp.json(likes);
            }
            if (w) {
                if (!ph.likes.containsKey(me)) {
                    long now = now();
                    ph.likes.put(me, now);
                    ph.updated = now;
                    notify(ph.user, "NEW_LIKE", me, me.name() + " liked your photo in " + ph.album.displayTitle(), null, ph.album, ph);
                }
                return Resp.json(map("user", userJson(me)));
            }
            if (del) {
                ph.likes.remove(me);
                return Resp.empty();
            }
        }
        if ((a = match(p, "/photos/*/comments")) != null) {
            Photo ph = photo(a[0]);
            member(ph.album, me, "photo_access_forbidden", -301);
            if (get) {
                List<Object> list = new ArrayList<Object>();
                for (Comment c : ph.comments) {
                    list.add(commentJson(c));
                }
                return Resp.json(list);
            }
            if (w) {
                return Resp.json(commentJson(addPhotoComment(me, ph, r.json())));
            }
        }
        if (del && (a = match(p, "/photos/*/comments/*")) != null) {
            Photo ph = photo(a[0]);
            Comment c = comment(ph.comments, a[1]);
            if (c.user != me && ph.user != me) {
                throw new ApiError(403, "comment_delete_forbidden", -303, "not your comment");
            }
            ph.comments.remove(c);
            return Resp.empty();
        }

        // albums
        if (get && p.equals("/albums")) {
            return albumPage(me, r, x -> true, true);
        }
        if (get && p.equals("/albums/byfavorite")) {
            return albumPage(me, r, x -> x.members.get(me).favorite, false);
        }
        if (get && (a = match(p, "/albums/byalbumbox/*")) != null) {
            final Box box = box(me, a[0]);
            return albumPage(me, r, x -> x.members.get(me).box == box, false);
        }
        if (get && (a = match(p, "/albums/byuser/*")) != null) {
            final Person other = byUserId.get(id(a[0]));
            if (other == null) {
                throw new ApiError(404, "not_found_resource", -102, "no such user");
            }
            return albumPage(me, r, x -> x.members.containsKey(other), false);
        }
        if (get && (a = match(p, "/albums/bytag/*")) != null) {
            final String tag = a[0];
            return albumPage(me, r, x -> x.members.get(me).tags.contains(tag), false);
        }
        if (w && p.equals("/albums")) {
            return Resp.json(albumJson(createAlbum(me, r.json()), me, true, null));
        }
        if ((a = match(p, "/albums/*")) != null) {
            Album album = album(a[0]);
            if (get) {
                Member mem = album.members.get(me);
                if (mem == null && invite(album, me) == null) {
                    throw new ApiError(403, "album_access_forbidden", -300, "not a member of the album");
                }
                Resp resp = Resp.json(albumJson(album, me, true, r.param("photoSort")));
                if (mem != null) {
                    mem.lastSeen = now();
                }
                return resp;
            }
            if (w) {
                updateAlbum(me, album, r.json());
                return Resp.empty();
            }
        }
        if ((a = match(p, "/albums/*/users")) != null) {
            Album album = album(a[0]);
            member(album, me, "album_access_forbidden", -300);
            if (get) {
                return Resp.json(participants(album, me));
            }
            if (del) {
                leave(album, me);
                return Resp.empty();
            }
        }
        if (get && (a = match(p, "/albums/*/invites/*")) != null) {
            Album album = album(a[0]);
            checkInviteKey(album, a[1]);
            return Resp.json(albumJson(album, me, true, null));
        }
        if ((a = match(p, "/albums/*/comments")) != null) {
            Album album = album(a[0]);
            member(album, me, "album_access_forbidden", -300);
            if (get) {
                List<Comment> newest = new ArrayList<Comment>(album.comments);
                Collections.reverse(newest);
                int offset = intParam(r, "offset", 0);
                int limit = intParam(r, "limit", 100);
                List<Object> list = new ArrayList<Object>();
                for (Comment c : slice(newest, offset, limit)) {
                    list.add(commentJson(c));
                }
                return Resp.page(list, offset + limit >= newest.size());
            }
            if (w) {
                addAlbumComment(me, album, r.json());
                List<Comment> newest = new ArrayList<Comment>(album.comments);
                Collections.reverse(newest);
                List<Object> list = new ArrayList<Object>();
                for (Comment c : slice(newest, 0, 100)) {
                    list.add(commentJson(c));
                }
                return Resp.json(map("totalCount", album.comments.size(), "comments", list));
            }
        }
        if (del && (a = match(p, "/albums/*/comments/*")) != null) {
            Album album = album(a[0]);
            Comment c = comment(album.comments, a[1]);
            if (c.user != me && album.owner != me) {
                throw new ApiError(403, "comment_delete_forbidden", -303, "not your comment");
            }
            album.comments.remove(c);
            return Resp.empty();
        }
        if ((a = match(p, "/albums/*/favorite")) != null && (w || del)) {
            member(album(a[0]), me, "album_access_forbidden", -300).favorite = w;
            return Resp.empty();
        }
        if (w && (a = match(p, "/albums/*/tag")) != null) {
            Member mem = member(album(a[0]), me, "album_access_forbidden", -300);
            Set<String> codes = new LinkedHashSet<String>();
            for (JsonNode code : r.json().path("tagCodes")) {
                if (!isTag(code.asText())) {
                    throw new ApiError(400, "tag_non_exist", -332, "no such stamp: " + code.asText());
                }
                codes.add(code.asText());
            }
            mem.tags.clear();
            mem.tags.addAll(codes);
            return Resp.empty();
        }
        if ((a = match(p, "/albums/*/photos")) != null) {
            Album album = album(a[0]);
            if (w) {
                return Resp.json(upload(me, album, r));
            }
            if (del) {
                deletePhotos(me, album, r.json());
                return Resp.empty();
            }
        }

        // stamps
        if (get && p.equals("/tags/definitions")) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < TAGS.length; i++) {
                list.add(map("tagType", "stamp", "tagCode", TAGS[i], "imageMap", imageMap(TAGS[i]), "tagOrder", i + 1,
                        "created", started, "updated", started));
            }
            return Resp.json(list);
        }

        // album boxes
        if (get && p.equals("/albumboxes")) {
            List<Object> list = new ArrayList<Object>();
            for (Box box : sortedBoxes(me)) {
                list.add(boxJson(box, me));
            }
            return Resp.json(list);
        }
        if (w && p.equals("/albumboxes")) {
            String name = boxName(me, r.json(), null);
            if (me.boxes.size() >= MAX_BOXES) {
                throw new ApiError(400, "album_box_max_exceed", -327, "too many album boxes");
            }
            int order = 0;
            for (Box box : me.boxes) {
                order = Math.max(order, box.order + 1);
            }
            Box box = new Box(nextId(), name, BOX_COLORS[me.boxes.size() % BOX_COLORS.length], order);
            me.boxes.add(box);
            return Resp.json(boxJson(box, me));
        }
        if (w && p.equals("/albumboxes/changeorder")) {
            int order = 0;
            for (JsonNode boxId : r.json()) {
                for (Box box : me.boxes) {
                    if (box.id == longValue(boxId)) {
                        box.order = order;
                    }
                }
                order++;
            }
            return Resp.empty();
        }
        if ((a = match(p, "/albumboxes/*")) != null) {
            Box box = box(me, a[0]);
            if (w) {
                box.name = boxName(me, r.json(), box);
                return Resp.json(boxJson(box, me));
            }
            if (del) {
                me.boxes.remove(box);
                for (Album album : albums.values()) {
                    Member mem = album.members.get(me);
                    if (mem != null && mem.box == box) {
                        mem.box = null;
                    }
                }
                return Resp.empty();
            }
        }
        if ((a = match(p, "/albumboxes/*/*")) != null) {
            Box box = box(me, a[0]);
            Member mem = member(album(a[1]), me, "album_access_forbidden", -300);
            if (w) {
                mem.box = box;
                return Resp.empty();
            }
            if (del) {
                if (mem.box == box) {
                    mem.box = null;
                }
                return Resp.empty();
            }
        }

        // invites
        if (get && p.equals("/invites")) {
            List<Object> list = new ArrayList<Object>();
            for (Album album : albums.values()) {
                Invite invite = invite(album, me);
                if (invite != null) {
                    list.add(map("user", userJson(invite.inviter), "albumId", album.id, "title", album.title));
                }
            }
            return Resp.json(list);
        }
        if (w && p.equals("/invites")) {
            JsonNode body = r.json();
            Album album = album(String.valueOf(longValue(body.path("albumId"))));
            member(album, me, "album_user_friend_invite_forbidden", -323);
            invite(album, me, body);
            return Resp.json(new LinkedHashMap<String, Object>());
        }
        if (w && (a = match(p, "/invites/*/*")) != null && (a[1].equals("accept") || a[1].equals("decline"))) {
            answerInvite(me, album(a[0]), null, a[1].equals("accept"));
            return Resp.empty();
        }
        if (w && (a = match(p, "/invites/*/*/*")) != null && (a[2].equals("accept") || a[2].equals("decline"))) {
            answerInvite(me, album(a[0]), a[1], a[2].equals("accept"));
            return Resp.empty();
        }

        throw new ApiError(404, "not_found_resource", -102, "no such resource: " + r.method + " " + p);
    }

    // ------------------------------------------------------------------ accounts and tokens

    /** Both token endpoints: an authorization code (any code) or a refresh token gives a new token pair. */
    private Map<String, Object> token(Req r, boolean kakao) {
        String grant = r.param("grant_type");
        // Unlike the OAuth 2.0 authorization-code grant, where a code is single-use and tied to
        // the client and redirect URI it was issued for, this branch reads no client_id,
        // redirect_uri or client secret. A code can also be redeemed again: each redemption finds
        // the same person through byCode and issues one more token pair, and the pairs issued
        // earlier stay valid.
        if ("authorization_code".equals(grant)) {
            Person person = kakao ? resolveCode(codeParam(r), true) : register(codeParam(r));
            return tokenJson(issue(person, kakao, newToken()));
        }
        if ("refresh_token".equals(grant)) {
            // As in the code branch, no client authentication is read here; the refresh token
            // alone names the grant. Only the used refresh token is removed, so the access token
            // it came with stays in accessTokens until it expires.
            Token old = refreshTokens.get(r.param("refresh_token"));
            if (old == null || old.kakao != kakao || (!kakao && !old.person.registered)) {
                throw new ApiError(400, "invalid_grant", -202, "unknown refresh token");
            }
            // the refresh token rotates: the used one is spent and a new one comes with the new access token
            refreshTokens.remove(old.refresh);
            return tokenJson(issue(old.person, kakao, newToken()));
        }
        throw new ApiError(400, "unsupported_grant_type", -203, "unsupported grant_type: " + grant);
    }

    private Token issue(Person person, boolean kakao, String refresh) {
        Token token = new Token(newToken(), person, kakao, now() + TOKEN_SECONDS * 1000, refresh);
        accessTokens.put(token.value, token);
        refreshTokens.put(refresh, token);
        return token;
    }

    private Map<String, Object> tokenJson(Token token) {
        Map<String, Object> json = map("access_token", token.value, "token_type", "bearer", "expires_in", TOKEN_SECONDS,
                "refresh_token", token.refresh);
        if (!token.kakao) {
            json.put("user_device_valid", true);
        }
        return json;
    }

    private void revoke(Person person, boolean kakao) {
        for (Map<String, Token> tokens : java.util.Arrays.asList(accessTokens, refreshTokens)) {
            Iterator<Token> it = tokens.values().iterator();
            while (it.hasNext()) {
                Token t = it.next();
                if (t.person == person && t.kakao == kakao) {
                    it.remove();
                }
            }
        }
    }

    private Person auth(Req r) {
        String header = r.header("Authorization");
        // HTTP authentication schemes are case-insensitive, so a header starting with "bearer " is
        // a valid Bearer credential under the standard. Here only the exact prefix "Bearer " is
        // read, and any other spelling leaves token null and ends in the 401 below. kakaoAuth and
        // optionalPerson test the prefix the same way.
        Token token = header != null && header.startsWith("Bearer ") ? accessTokens.get(header.substring(7).trim()) : null;
        if (token == null || token.kakao || !token.person.registered) {
            ApiError e = new ApiError(401, "invalid_token", -202, "unknown access token");
            e.headers.put("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            throw e;
        }
        // RFC 6750 has a 401 from a protected resource carry a WWW-Authenticate challenge. The
        // unknown-token error above sets that header, but this expired-token error does not.
        if (token.expires < now()) {
            throw new ApiError(401, "invalid_token", -202, "access token expired");
        }
        return token.person;
    }

    private Person kakaoAuth(Req r) {
        String value = r.param("access_token");
        String header = r.header("Authorization");
        if (value == null && header != null && header.startsWith("Bearer ")) {
            value = header.substring(7).trim();
        }
        Token token = value == null ? null : accessTokens.get(value);
        if (token == null || !token.kakao || token.expires < now()) {
            throw new ApiError(401, "invalid_token", -401, "invalid kakao access token");
        }
        return token.person;
    }

    private Person optionalPerson(Req r) {
        String header = r.header("Authorization");
        Token token = header != null && header.startsWith("Bearer ") ? accessTokens.get(header.substring(7).trim()) : null;
        if (token != null && !token.kakao) {
            return token.person;
        }
        String code = r.param("code");
        return code == null ? null : resolveCode(code, false);
    }

    private static String codeParam(Req r) {
        String code = r.param("code");
        if (code == null || code.isEmpty()) {
            throw new ApiError(400, "invalid_code", -200, "code is missing");
        }
        return code;
    }

    /** The person behind a sign-in code, which may also be one of its Kakao access tokens. */
    private Person resolveCode(String code, boolean create) {
        Token token = accessTokens.get(code);
        if (token != null && token.kakao) {
            return token.person;
        }
        Person person = byCode.get(code);
        if (person == null && create) {
            long kakaoId = nextId();
            person = new Person(nextId(), kakaoId, code, hash("talk" + kakaoId));
            byCode.put(code, person);
            byKakaoId.put(person.kakaoId, person);
            byUserId.put(person.userId, person);
        }
        return person;
    }

    private Person register(String code) {
        Person person = resolveCode(code, true);
        if (!person.registered) {
            person.registered = true;
            person.agreedVersion = AGREEMENT_VERSION;
            for (Album album : albums.values()) {
                Invite invite = invite(album, person);
                if (invite != null) {
                    notify(person, "NEW_INVITE", invite.inviter, invite.inviter.name() + " invited you to " + album.displayTitle(), null, album, null);
                }
            }
        }
        return person;
    }

    String signIn(String code) {
        return issue(register(code), false, newToken()).value;
    }

    void makeFriends(String codeA, String codeB) {
        Person a = resolveCode(codeA, true);
        Person b = resolveCode(codeB, true);
        a.friends.add(b);
        b.friends.add(a);
    }

    void setEmergencyNotice(String text) {
        emergencyNotice = text;
        emergencyNoticeDate = text == null ? 0L : now();
    }

    void unlinkTalk(String code) {
        resolveCode(code, true).hashedTalkId = null;
    }

    String pushToken(String code) {
        Person person = byCode.get(code);
        return person == null ? null : person.pushToken;
    }

    void addNotice(String title, String url) {
        if (service == null) {
            service = new Person(nextId(), nextId(), "", hash("service"));
            service.nickname = "Album team";
        }
        long now = now();
        Map<String, Object> extras = map("url", url);
        announcements.add(0, new Notice("NOTICE", title, null, now, service, extras));
        for (Person person : byCode.values()) {
            if (person.registered) {
                person.notices.add(0, new Notice("NOTICE", title, null, now, service, extras));
            }
        }
    }

    private Person updateUser(Person me, JsonNode body) {
        String nickname = text(body, "nickname");
        if (nickname != null && !nickname.trim().isEmpty()) {
            if (nickname.length() > 20) {
                throw new ApiError(400, "user_nickname_length_exceed", -316, "nickname is too long");
            }
            me.nickname = nickname.trim();
        }
        if (body.has("profile_image_url")) {
            me.profileImageUrl = text(body, "profile_image_url");
        }
        return me;
    }

    private void unregister(Person me) {
        for (Album album : new ArrayList<Album>(albums.values())) {
            if (album.members.containsKey(me)) {
                leave(album, me);
            }
            removeInvites(album, me);
        }
        me.registered = false;
        me.nickname = null;
        me.profileImageUrl = null;
        me.agreedVersion = null;
        me.boxes.clear();
        me.notices.clear();
        me.metas.clear();
        me.metaKeys.clear();
        me.ignoredSuggestions.clear();
        me.suggestionsSeen.clear();
        revoke(me, false);
    }

    private Map<String, Object> agreementSet(Person person) {
        List<Object> items = new ArrayList<Object>();
        items.add(agreement("terms", "Terms of service"));
        items.add(agreement("privacy", "Privacy policy"));
        return map("registered_user", person != null && person.registered,
                "agreement_required", person == null || !AGREEMENT_VERSION.equals(person.agreedVersion),
                "agreements", map("locale", "en", "version", AGREEMENT_VERSION, "items", items));
    }

    private static Map<String, Object> agreement(String type, String title) {
        return map("type", type, "title", title, "version", AGREEMENT_VERSION, "locale", "en", "mandatory", true,
                "short_text", "I agree to the " + title.toLowerCase() + ".", "full_text_uri", "/terms/" + type);
    }

    private Map<String, Object> appCheck(Person me, Req r) {
        String version = r.header("X-Kakao-AppVersion");
        return map("supportedVersion", version == null || compareVersions(version, MINIMUM_VERSION) >= 0,
                "userAgreement", AGREEMENT_VERSION.equals(me.agreedVersion),
                "newAppVersion", version != null && compareVersions(version, CURRENT_VERSION) < 0,
                "appNoticeUpdateTime", announcements.isEmpty() ? 0L : announcements.get(0).time,
                "emergencyNoticeDate", emergencyNoticeDate,
                "emergencyNotice", emergencyNotice);
    }

    private Map<String, Object> friends(Person me) {
        List<Object> app = new ArrayList<Object>();
        List<Object> others = new ArrayList<Object>();
        for (Person friend : me.friends) {
            (friend.registered ? app : others).add(kakaoUserJson(friend));
        }
        return map("status", 0, "friends_count", me.friends.size(), "app_friends_info", app, "friends_info", others);
    }

    private Map<String, Object> menu(Person me) {
        List<Object> boxes = new ArrayList<Object>();
        for (Box box : sortedBoxes(me)) {
            boxes.add(boxJson(box, me));
        }
        final Map<Person, Integer> shared = new LinkedHashMap<Person, Integer>();
        Map<String, Integer> tags = new TreeMap<String, Integer>(Comparator.comparingInt(Api::tagOrder));
        int favorites = 0;
        for (Album album : albums.values()) {
            Member mem = album.members.get(me);
            if (mem == null) {
                continue;
            }
            favorites += mem.favorite ? 1 : 0;
            for (String tag : mem.tags) {
                tags.merge(tag, 1, Integer::sum);
            }
            for (Person other : album.members.keySet()) {
                if (other != me) {
                    shared.merge(other, 1, Integer::sum);
                }
            }
        }
        List<Person> others = new ArrayList<Person>(shared.keySet());
        others.sort((x, y) -> shared.get(y) - shared.get(x));
        List<Object> byUsers = new ArrayList<Object>();
        for (Person other : others) {
            byUsers.add(map("user", userJson(other), "albumCount", shared.get(other)));
        }
        List<Object> userTags = new ArrayList<Object>();
        for (Map.Entry<String, Integer> tag : tags.entrySet()) {
            userTags.add(userTagJson(tag.getKey(), tag.getValue()));
        }
        return map("albumBoxes", boxes, "byUsers", byUsers, "userTags", userTags,
                "summary", map("favoriteCount", favorites, "index", unread(me)));
    }

    // ------------------------------------------------------------------ notices

    private void notify(Person to, String type, Person sender, String title, String subtitle, Album album, Photo photo) {
        if (to == null || to == sender || !to.registered) {
            return;
        }
        Map<String, Object> extras = new LinkedHashMap<String, Object>();
        if (album != null) {
            extras.put("albumId", album.id);
        }
        if (photo != null) {
            extras.put("photoId", photo.id);
            extras.put("photoPath", photo.path);
        }
        to.notices.add(0, new Notice(type, title, subtitle, now(), sender, extras));
    }

    private static int unread(Person me) {
        int count = 0;
        for (Notice notice : me.notices) {
            count += notice.read ? 0 : 1;
        }
        return count;
    }

    /** A page of the caller's notifications, newest first; the ones sent are then read. */
    private Resp noticesPage(Person me, Req r) {
        int offset = intParam(r, "offset", 0);
        int limit = intParam(r, "limit", 20);
        List<Object> items = new ArrayList<Object>();
        for (Notice notice : slice(me.notices, offset, limit)) {
            notice.read = true;
            items.add(map("type", notice.type, "title", notice.title, "subtitle", notice.subtitle, "time", notice.time,
                    "sender", notice.sender == null ? null : userJson(notice.sender), "extras", notice.extras));
        }
        return Resp.page(map("items", items), offset + limit >= me.notices.size());
    }

    // ------------------------------------------------------------------ metadata and suggestions

    private void addMetas(Person me, JsonNode metas) {
        if (!metas.isArray()) {
            throw new ApiError(400, "invalid_request", -100, "a list of metadata is expected");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setLenient(false);
        for (JsonNode meta : metas) {
            String d = text(meta, "d");
            try {
                long time = format.parse(d).getTime();
                double lat = meta.path("lat").asDouble();
                double lng = meta.path("lng").asDouble();
                if (d.length() == 14 && me.metaKeys.add(d + "/" + lat + "/" + lng)) {
                    me.metas.add(new Meta(lat, lng, time, d.substring(0, 8)));
                }
            } catch (ParseException | RuntimeException e) {
                // a point without a valid time is not kept
            }
        }
        for (Map<String, Object> suggestion : suggestions(me)) {
            String key = (String) suggestion.get("key");
            if (!me.suggestionsSeen.containsKey(key)) {
                me.suggestionsSeen.put(key, now());
                notify(me, "SUGGEST_ALBUM", null, "Make an album of " + suggestion.get("date") + "?", null, null, null);
            }
        }
    }

    /** One suggestion per day with enough located photos that is not yet an album nor ignored. */
    private List<Map<String, Object>> suggestions(Person me) {
        Map<String, List<Meta>> byDay = new TreeMap<String, List<Meta>>(Collections.reverseOrder());
        for (Meta meta : me.metas) {
            byDay.computeIfAbsent(meta.day, d -> new ArrayList<Meta>()).add(meta);
        }
        Set<String> made = new LinkedHashSet<String>();
        for (Album album : albums.values()) {
            if (album.members.containsKey(me) && album.createKey != null) {
                made.add(album.createKey);
            }
        }
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map.Entry<String, List<Meta>> day : byDay.entrySet()) {
            String key = me.userId + "-" + day.getKey();
            if (day.getValue().size() < MIN_SUGGEST_PHOTOS || made.contains(key) || me.ignoredSuggestions.contains(key)) {
                continue;
            }
            double[] box = {90, -90, 180, -180};
            long start = Long.MAX_VALUE;
            long finish = Long.MIN_VALUE;
            double latSum = 0;
            double lngSum = 0;
            for (Meta meta : day.getValue()) {
                box[0] = Math.min(box[0], meta.lat);
                box[1] = Math.max(box[1], meta.lat);
                box[2] = Math.min(box[2], meta.lng);
                box[3] = Math.max(box[3], meta.lng);
                start = Math.min(start, meta.time);
                finish = Math.max(finish, meta.time);
                latSum += meta.lat;
                lngSum += meta.lng;
            }
            int n = day.getValue().size();
            // the app takes the bounds as strict (and finish as an exclusive end, MetaDao.findInRange),
            // so they are set just outside the points
            Map<String, Object> range = map("lat_min", box[0] - 0.0005, "lat_max", box[1] + 0.0005,
                    "lng_min", box[2] - 0.0005, "lng_max", box[3] + 0.0005);
            List<Object> withs = new ArrayList<Object>();
            for (Person friend : me.friends) {
                if (friend.registered && metNear(friend, day.getKey(), box)) {
                    withs.add(userJson(friend));
                }
            }
            list.add(map("key", key, "date", day.getKey(), "location", place(latSum / n, lngSum / n), "range", range,
                    "withs", withs, "start", start, "finish", finish + 1));
        }
        return list;
    }

    /** Whether the person has a located photo of that day within about a kilometre of the box. */
    private static boolean metNear(Person person, String day, double[] box) {
        for (Meta meta : person.metas) {
            if (meta.day.equals(day) && meta.lat > box[0] - 0.01 && meta.lat < box[1] + 0.01
                    && meta.lng > box[2] - 0.01 && meta.lng < box[3] + 0.01) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasMetaOn(Person person, Set<String> days) {
        for (Meta meta : person.metas) {
            if (days.contains(meta.day)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ albums

    private Album createAlbum(Person me, JsonNode body) {
        long now = now();
        Album album = new Album(nextId(), me, now);
        album.title = title(text(body, "title"));
        album.date = text(body, "date");
        if (!validDate(album.date)) {
            album.date = new SimpleDateFormat("yyyyMMdd").format(new java.util.Date(now));
        }
        album.createType = body.has("createType") ? text(body, "createType") : "general";
        album.createKey = text(body, "createKey");
        album.membersModify = body.path("coproduce").asBoolean(true);
        album.photoSort = body.has("photoSort") ? text(body, "photoSort") : "upload";
        album.inviteKey = newToken().substring(0, 12);
        album.userLimit = USER_LIMIT;
        album.photoLimit = ALBUM_PHOTO_LIMIT;
        Member mem = new Member(now);
        JsonNode boxId = body.get("albumBoxId");
        if (boxId != null && !boxId.isNull() && longValue(boxId) > 0) {
            mem.box = box(me, String.valueOf(longValue(boxId)));
        }
        album.members.put(me, mem);
        albums.put(album.id, album);
        if (body.has("inviteRequest") && !body.get("inviteRequest").isNull()) {
            invite(album, me, body.get("inviteRequest"));
        }
        return album;
    }

    private void updateAlbum(Person me, Album album, JsonNode body) {
        member(album, me, "album_access_forbidden", -300);
        if (album.owner != me && !album.membersModify) {
            throw new ApiError(403, "album_user_album_info_modify_forbidden", -325, "members may not edit this album");
        }
        if (body.has("date") && !validDate(text(body, "date"))) {
            throw new ApiError(400, "invalid_request", -100, "date must be yyyyMMdd");
        }
        long mainPhotoId = body.has("mainPhotoId") ? longValue(body.get("mainPhotoId")) : -1;
        if (mainPhotoId > 0 && (photos.get(mainPhotoId) == null || photos.get(mainPhotoId).album != album)) {
            throw new ApiError(404, "photo_not_found", -309, "no such photo in the album");
        }
        if (body.has("title")) {
            album.title = title(text(body, "title"));
        }
        if (body.has("date")) {
            album.date = text(body, "date");
        }
        if (body.has("coproduce")) {
            album.membersModify = body.get("coproduce").asBoolean();
        }
        if (body.has("photoSort")) {
            album.photoSort = text(body, "photoSort");
        }
        if (mainPhotoId >= 0) {
            album.mainPhotoId = mainPhotoId;
        }
    }

    private static String title(String title) {
        if (title != null && title.length() > 100) {
            throw new ApiError(400, "album_title_length_exceed", -317, "title is too long");
        }
        return title == null || title.trim().isEmpty() ? null : title;
    }

    private void leave(Album album, Person me) {
        album.members.remove(me);
        if (album.members.isEmpty()) {
            albums.remove(album.id);
            for (Photo ph : album.photos) {
                photos.remove(ph.id);
            }
            for (Photo ph : album.photos) {
                dropMedia(ph.path);
            }
        } else if (album.owner == me) {
            album.owner = album.members.keySet().iterator().next();
        }
    }

    private Resp albumPage(Person me, Req r, Predicate<Album> filter, boolean main) {
        List<Album> list = new ArrayList<Album>();
        for (Album album : albums.values()) {
            if (album.members.containsKey(me) && filter.test(album)) {
                list.add(album);
            }
        }
        if ("albumDate".equals(r.param("sort"))) {
            list.sort((x, y) -> x.date.equals(y.date) ? Long.compare(y.id, x.id) : y.date.compareTo(x.date));
        } else {
            list.sort((x, y) -> x.updated == y.updated ? Long.compare(y.id, x.id) : Long.compare(y.updated, x.updated));
        }
        int offset = intParam(r, "offset", 0);
        int limit = intParam(r, "limit", 20);
        List<Object> newAlbum = new ArrayList<Object>();
        List<Object> updatedAlbum = new ArrayList<Object>();
        if (main && offset == 0) {
            for (Album album : list) {
                if (album.members.get(me).joined > me.lastListTime && album.owner != me) {
                    newAlbum.add(albumJson(album, me, false, null));
                } else if ((album.photoUpdated > me.lastListTime && album.lastPhotoUserId != me.userId)
                        || (album.commentUpdated > me.lastListTime && album.lastCommentUserId != me.userId)) {
                    updatedAlbum.add(albumJson(album, me, false, null));
                }
            }
            me.lastListTime = now();
        }
        List<Object> page = new ArrayList<Object>();
        for (Album album : slice(list, offset, limit)) {
            page.add(albumJson(album, me, false, null));
        }
        int invites = 0;
        for (Album album : albums.values()) {
            invites += invite(album, me) != null ? 1 : 0;
        }
        return Resp.page(map("newAlbum", newAlbum, "updatedAlbum", updatedAlbum, "albums", page,
                "newInviteCount", invites, "newNoticeCount", unread(me)), offset + limit >= list.size());
    }

    private Map<String, Object> participants(Album album, Person me) {
        List<Object> members = new ArrayList<Object>();
        for (Person member : album.members.keySet()) {
            members.add(map("user", userJson(member), "appUser", true, "hashedTalkUserId", member.hashedTalkId));
        }
        List<Object> invited = new ArrayList<Object>();
        for (Invite invite : album.invites) {
            Person person = byKakaoId.get(invite.kakaoId);
            Object user = person != null && person.registered ? userJson(person)
                    : map("id", 0L, "nickname", person == null ? null : person.kakaoNickname, "profile_image_url", null,
                    "full_profile_image_url", null, "service_user_id", String.valueOf(invite.kakaoId), "service_user_type", "kakaoTalk");
            invited.add(map("user", user, "appUser", person != null && person.registered, "hashedTalkUserId", invite.hashedTalkId));
        }
        List<Object> suggest = new ArrayList<Object>();
        for (Person friend : suggestedFriends(album, me)) {
            suggest.add(map("user", userJson(friend), "appUser", true, "hashedTalkUserId", friend.hashedTalkId));
        }
        return map("album", members, "invite", invited, "suggest", suggest);
    }

    /** The caller's app friends, not in the album nor invited, who took photos on one of its days. */
    private List<Person> suggestedFriends(Album album, Person me) {
        List<Person> list = new ArrayList<Person>();
        Set<String> days = dates(album);
        for (Person friend : me.friends) {
            if (friend.registered && !album.members.containsKey(friend) && invite(album, friend) == null && hasMetaOn(friend, days)) {
                list.add(friend);
            }
        }
        return list;
    }

    // ------------------------------------------------------------------ invites

    private void invite(Album album, Person inviter, JsonNode request) {
        List<Invite> added = new ArrayList<Invite>();
        for (JsonNode user : request.path("users").path("kakaoTalk")) {
            long kakaoId = longValue(user.path("serviceUserId"));
            Person person = byKakaoId.get(kakaoId);
            String hashed = text(user, "hashedTalkUserId");
            if ((hashed == null || hashed.isEmpty()) && person != null) {
                hashed = person.hashedTalkId;
            }
            if ((person != null && album.members.containsKey(person)) || invite(album, kakaoId) != null) {
                continue;
            }
            added.add(new Invite(inviter, kakaoId, hashed));
        }
        if (album.members.size() + album.invites.size() + added.size() > album.userLimit) {
            throw new ApiError(400, "album_max_user_exceed", -311, "an album takes at most " + album.userLimit + " people");
        }
        for (Invite invite : added) {
            album.invites.add(invite);
            notify(byKakaoId.get(invite.kakaoId), "NEW_INVITE", inviter, inviter.name() + " invited you to " + album.displayTitle(), null, album, null);
        }
    }

    private static Invite invite(Album album, long kakaoId) {
        for (Invite invite : album.invites) {
            if (invite.kakaoId == kakaoId) {
                return invite;
            }
        }
        return null;
    }

    /** The caller's pending invite to the album, if any. */
    private static Invite invite(Album album, Person person) {
        return album.members.containsKey(person) ? null : invite(album, person.kakaoId);
    }

    private static void removeInvites(Album album, Person person) {
        album.invites.removeIf(i -> i.kakaoId == person.kakaoId);
    }

    private static void checkInviteKey(Album album, String key) {
        if (!album.inviteKey.equals(key)) {
            throw new ApiError(400, "inviteKey_invalid", -310, "the invite key does not fit the album");
        }
    }

    /** Accepts or declines: with a key (a shared link) anyone may, without one only an invitee. */
    private void answerInvite(Person me, Album album, String key, boolean accept) {
        if (key != null) {
            checkInviteKey(album, key);
        } else if (invite(album, me) == null && !album.members.containsKey(me)) {
            throw new ApiError(404, "not_found_resource", -102, "no invite to this album");
        }
        if (accept) {
            if (!album.members.containsKey(me)) {
                if (album.members.size() >= album.userLimit) {
                    throw new ApiError(400, "album_max_user_exceed", -311, "the album is full");
                }
                album.members.put(me, new Member(now()));
            }
        } else if (album.members.containsKey(me)) {
            throw new ApiError(400, "album_user_cannot_decline", -306, "already in the album");
        }
        removeInvites(album, me);
    }

    // ------------------------------------------------------------------ photos

    private List<Object> upload(Person me, Album album, Req r) {
        member(album, me, "album_access_forbidden", -300);
        Map<String, List<Part>> parts = r.parts();
        JsonNode request;
        try {
            request = StubServer.MAPPER.readTree(firstPart(r, parts, "json").text());
        } catch (java.io.IOException e) {
            throw new ApiError(400, "invalid_request", -100, "the json part is not JSON");
        }
        JsonNode photoRequests = request.path("photoRequests");
        List<Part> files = parts.containsKey("photo") ? parts.get("photo") : new ArrayList<Part>();
        if (photoRequests.size() == 0 || files.size() < photoRequests.size()) {
            throw new ApiError(400, "upload_failed", -107, "each photo request needs its photo part");
        }
        checkLimits(me, album, photoRequests.size());
        long now = now();
        List<Object> result = new ArrayList<Object>();
        Photo last = null;
        for (int i = 0; i < photoRequests.size(); i++) {
            JsonNode pr = photoRequests.get(i);
            Photo ph = new Photo(nextId(), album, me, now);
            ph.filename = text(pr, "filename");
            ph.checksum = text(pr, "checksum");
            ph.timestamp = text(pr, "timestamp");
            ph.lat = text(pr, "latitude") == null ? null : pr.get("latitude").asDouble();
            ph.lng = text(pr, "longitude") == null ? null : pr.get("longitude").asDouble();
            ph.width = pr.path("width").asInt();
            ph.height = pr.path("height").asInt();
            ph.deviceUuid = deviceUuid(r);
            ph.path = storeMedia("/photos/" + ph.id + "-", files.get(i).data);
            addPhoto(album, ph);
            result.add(photoJson(ph, me));
            last = ph;
        }
        album.unannounced.merge(me, photoRequests.size(), Integer::sum);
        if (request.path("endOfRequest").asBoolean()) {
            announcePhotos(album, me, last);
        }
        return result;
    }

    private void addPhoto(Album album, Photo ph) {
        album.photos.add(ph);
        photos.put(ph.id, ph);
        album.updated = album.photoUpdated = ph.created;
        album.lastPhotoUserId = ph.user.userId;
    }

    private void checkLimits(Person me, Album album, int count) {
        int mine = 0;
        for (Photo ph : photos.values()) {
            mine += ph.user == me ? 1 : 0;
        }
        if (mine + count > userPhotoLimit) {
            throw new ApiError(403, "user_max_photo_upload_exceed", -313, "you can keep at most " + userPhotoLimit + " photos");
        }
        if (album.photos.size() + count > album.photoLimit) {
            throw new ApiError(403, "album_max_photo_upload_exceed", -314, "an album takes at most " + album.photoLimit + " photos");
        }
    }

    /** Tells the other members about the photos the person added since the last such notice. */
    private void announcePhotos(Album album, Person me, Photo photo) {
        Integer count = album.unannounced.remove(me);
        int n = count == null ? 1 : count;
        for (Person member : album.members.keySet()) {
            notify(member, "NEW_PHOTO", me, me.name() + " added " + n + (n == 1 ? " photo to " : " photos to ") + album.displayTitle(),
                    null, album, photo);
        }
    }

    private List<Object> copyPhotos(Person me, Req r) {
        JsonNode body = r.json();
        Album from = album(String.valueOf(longValue(body.path("fromAlbumId"))));
        Album to = album(String.valueOf(longValue(body.path("toAlbumId"))));
        member(from, me, "album_access_forbidden", -300);
        member(to, me, "album_access_forbidden", -300);
        List<Photo> sources = new ArrayList<Photo>();
        for (JsonNode photoId : body.path("photoIds")) {
            Photo ph = photos.get(longValue(photoId));
            if (ph == null || ph.album != from) {
                throw new ApiError(404, "photo_not_found", -309, "no such photo in the album");
            }
            sources.add(ph);
        }
        checkLimits(me, to, sources.size());
        long now = now();
        List<Object> result = new ArrayList<Object>();
        for (Photo source : sources) {
            Photo ph = new Photo(nextId(), to, me, now);
            ph.filename = source.filename;
            ph.checksum = source.checksum;
            ph.timestamp = source.timestamp;
            ph.lat = source.lat;
            ph.lng = source.lng;
            ph.width = source.width;
            ph.height = source.height;
            ph.deviceUuid = deviceUuid(r);
            ph.path = source.path;
            addPhoto(to, ph);
            result.add(photoJson(ph, me));
        }
        to.unannounced.merge(me, sources.size(), Integer::sum);
        return result;
    }

    private Resp setCaption(Person me, Photo ph, JsonNode body) {
        if (ph.user != me) {
            throw new ApiError(403, "user_cannot_modify_photo_caption", -333, "only the uploader writes the caption");
        }
        String caption = text(body, "caption");
        if (caption != null && caption.length() > 200) {
            throw new ApiError(400, "photo_caption_length_exceed", -334, "caption is too long");
        }
        ph.caption = caption;
        ph.updated = now();
        return Resp.empty();
    }

    private void deletePhoto(Person me, Photo ph) {
        if (ph.user != me && ph.album.owner != me) {
            throw new ApiError(403, "photo_delete_forbidden", -302, "not your photo");
        }
        Album album = ph.album;
        album.photos.remove(ph);
        photos.remove(ph.id);
        if (album.mainPhotoId == ph.id) {
            album.mainPhotoId = 0;
        }
        album.updated = now();
        dropMedia(ph.path);
    }

    private void deletePhotos(Person me, Album album, JsonNode ids) {
        member(album, me, "album_access_forbidden", -300);
        List<Photo> list = new ArrayList<Photo>();
        for (JsonNode photoId : ids) {
            Photo ph = photos.get(longValue(photoId));
            if (ph == null || ph.album != album) {
                throw new ApiError(404, "photo_not_found", -309, "no such photo in the album");
            }
            if (ph.user != me && album.owner != me) {
                throw new ApiError(403, "photo_delete_forbidden", -302, "not your photo");
            }
            list.add(ph);
        }
        for (Photo ph : list) {
            deletePhoto(me, ph);
        }
    }

    private Comment addPhotoComment(Person me, Photo ph, JsonNode body) {
        Comment c = new Comment(nextId(), me, commentText(body), now(), ph.album.id, ph.id);
        Set<Person> told = new LinkedHashSet<Person>();
        told.add(ph.user);
        for (Comment earlier : ph.comments) {
            told.add(earlier.user);
        }
        ph.comments.add(c);
        ph.updated = c.created;
        commented(ph.album, c);
        for (Person person : told) {
            if (ph.album.members.containsKey(person)) {
                notify(person, "NEW_COMMENT", me, me.name() + " commented on a photo in " + ph.album.displayTitle(), c.text, ph.album, ph);
            }
        }
        return c;
    }

    private void addAlbumComment(Person me, Album album, JsonNode body) {
        Comment c = new Comment(nextId(), me, commentText(body), now(), album.id, 0);
        album.comments.add(c);
        commented(album, c);
        for (Person member : album.members.keySet()) {
            notify(member, "NEW_ALBUM_COMMENT", me, me.name() + " commented on " + album.displayTitle(), c.text, album, null);
        }
    }

    private static void commented(Album album, Comment c) {
        album.updated = album.commentUpdated = c.created;
        album.lastCommentUserId = c.user.userId;
    }

    private static String commentText(JsonNode body) {
        String text = text(body, "comment");
        if (text == null || text.trim().isEmpty()) {
            throw new ApiError(400, "invalid_request", -100, "the comment is empty");
        }
        if (text.length() > 1000) {
            throw new ApiError(400, "comment_length_exceed", -318, "the comment is too long");
        }
        return text;
    }

    // ------------------------------------------------------------------ album boxes and stamps

    private List<Box> sortedBoxes(Person me) {
        List<Box> boxes = new ArrayList<Box>(me.boxes);
        boxes.sort(Comparator.comparingInt(b -> b.order));
        return boxes;
    }

    private String boxName(Person me, JsonNode body, Box self) {
        String name = text(body, "boxName");
        name = name == null ? "" : name.trim();
        if (name.isEmpty()) {
            throw new ApiError(400, "album_box_name_empty", -331, "the box needs a name");
        }
        if (name.length() > 20) {
            throw new ApiError(400, "album_box_name_length_exceed", -330, "the name is too long");
        }
        for (Box box : me.boxes) {
            if (box != self && box.name.equals(name)) {
                throw new ApiError(400, "album_box_name_exist", -328, "a box has this name already");
            }
        }
        return name;
    }

    private Box box(Person me, String boxId) {
        long id = id(boxId);
        for (Box box : me.boxes) {
            if (box.id == id) {
                return box;
            }
        }
        throw new ApiError(404, "album_box_non_exist", -329, "no such album box");
    }

    private static boolean isTag(String code) {
        return tagOrder(code) < TAGS.length;
    }

    private static int tagOrder(String code) {
        int i = 0;
        while (i < TAGS.length && !TAGS[i].equals(code)) {
            i++;
        }
        return i;
    }

    private Map<String, Object> imageMap(String tag) {
        String url = baseUrl + "/media/tags/" + tag + ".png";
        return map("sidebar", url, "albumList", url, "gnb", url);
    }

    private Map<String, Object> userTagJson(String tag, int count) {
        return map("tagType", "stamp", "tagCode", tag, "count", count, "imageMap", imageMap(tag));
    }

    // ------------------------------------------------------------------ JSON of the records

    private static Map<String, Object> userJson(Person person) {
        return map("id", person.userId, "nickname", person.name(), "profile_image_url", person.profileImageUrl,
                "full_profile_image_url", person.profileImageUrl, "service_user_id", String.valueOf(person.kakaoId),
                "service_user_type", "kakaoTalk");
    }

    private static Map<String, Object> kakaoUserJson(Person person) {
        return map("user_id", person.kakaoId, "nickname", person.kakaoNickname, "friend_nickname", person.kakaoNickname,
                "hashed_talk_user_id", person.hashedTalkId, "profile_image_url", null, "supported_device", true,
                "message_blocked", false, "status_message", "");
    }

    private static Map<String, Object> commentJson(Comment c) {
        return map("id", c.id, "user", userJson(c.user), "comment", c.text, "created", c.created, "photoId", c.photoId,
                "albumId", c.albumId);
    }

    private Map<String, Object> boxJson(Box box, Person owner) {
        int count = 0;
        for (Album album : albums.values()) {
            Member mem = album.members.get(owner);
            count += mem != null && mem.box == box ? 1 : 0;
        }
        return map("id", box.id, "boxName", box.name, "boxColor", box.color, "boxCount", count, "boxOrder", box.order);
    }

    private Map<String, Object> photoJson(Photo ph, Person viewer) {
        Member mem = ph.album.members.get(viewer);
        long seen = mem == null ? 0 : mem.lastSeen;
        List<Object> comments = new ArrayList<Object>();
        boolean myComment = false;
        boolean newComment = false;
        for (Comment c : ph.comments) {
            comments.add(commentJson(c));
            myComment |= c.user == viewer;
            newComment |= seen > 0 && c.user != viewer && c.created > seen;
        }
        List<Object> likes = new ArrayList<Object>();
        boolean newLike = false;
        for (Map.Entry<Person, Long> like : ph.likes.entrySet()) {
            likes.add(map("user", userJson(like.getKey())));
            newLike |= seen > 0 && like.getKey() != viewer && like.getValue() > seen;
        }
        return map("id", ph.id, "albumId", ph.album.id, "filename", ph.filename, "checksum", ph.checksum,
                "deviceUuid", ph.deviceUuid, "path", ph.path, "timestamp", ph.timestamp,
                "coord", ph.lat == null || ph.lng == null ? null : ph.lat + "," + ph.lng, "user", userJson(ph.user),
                "comments", comments, "likes", likes, "updated", ph.updated, "created", ph.created,
                "myComment", myComment, "myLike", ph.likes.containsKey(viewer),
                "newPhoto", seen > 0 && ph.user != viewer && ph.created > seen, "newLike", newLike, "newComment", newComment,
                "commentCount", ph.comments.size(), "likeCount", ph.likes.size(), "width", ph.width, "height", ph.height,
                "caption", ph.caption);
    }

    /** The album as the viewer sees it; lists show it with its latest photos only. */
    private Map<String, Object> albumJson(Album album, Person viewer, boolean full, String photoSort) {
        Member mem = album.members.get(viewer);
        List<Photo> sorted = new ArrayList<Photo>(album.photos);
        String sort = full ? (photoSort != null ? photoSort : album.photoSort) : "updated";
        if ("updated".equals(sort)) {
            sorted.sort((x, y) -> x.updated == y.updated ? Long.compare(y.id, x.id) : Long.compare(y.updated, x.updated));
        } else if ("timestamp".equals(sort)) {
            sorted.sort(Comparator.comparing((Photo x) -> x.timestamp == null ? "" : x.timestamp).thenComparingLong(x -> x.id));
        } else if ("popularity".equals(sort)) {
            sorted.sort((x, y) -> x.likes.size() == y.likes.size() ? Long.compare(x.id, y.id) : y.likes.size() - x.likes.size());
        }
        List<Object> photoList = new ArrayList<Object>();
        for (Photo ph : full ? sorted : slice(sorted, 0, 10)) {
            photoList.add(photoJson(ph, viewer));
        }
        List<Object> users = new ArrayList<Object>();
        for (Person member : album.members.keySet()) {
            users.add(userJson(member));
        }
        List<Object> invitedUserIds = new ArrayList<Object>();
        for (Invite invite : album.invites) {
            Person person = byKakaoId.get(invite.kakaoId);
            if (person != null && person.registered) {
                users.add(userJson(person));
                invitedUserIds.add(person.userId);
            }
        }
        // ranges and places: one per day of the located photos
        Map<String, double[]> days = new TreeMap<String, double[]>();
        double latSum = 0;
        double lngSum = 0;
        int located = 0;
        int photoComments = 0;
        for (Photo ph : album.photos) {
            photoComments += ph.comments.size();
            if (ph.lat == null || ph.lng == null) {
                continue;
            }
            String day = ph.timestamp != null && ph.timestamp.length() >= 8 ? ph.timestamp.substring(0, 8) : album.date;
            double[] box = days.computeIfAbsent(day, d -> new double[] {90, -90, 180, -180, 0, 0, 0});
            box[0] = Math.min(box[0], ph.lat);
            box[1] = Math.max(box[1], ph.lat);
            box[2] = Math.min(box[2], ph.lng);
            box[3] = Math.max(box[3], ph.lng);
            box[4] += ph.lat;
            box[5] += ph.lng;
            box[6]++;
            latSum += ph.lat;
            lngSum += ph.lng;
            located++;
        }
        List<Object> ranges = new ArrayList<Object>();
        Set<String> areas = new LinkedHashSet<String>();
        for (double[] box : days.values()) {
            ranges.add(map("lat_min", box[0], "lat_max", box[1], "lng_min", box[2], "lng_max", box[3]));
            areas.add(place(box[4] / box[6], box[5] / box[6]));
        }
        Set<String> dates = dates(album);
        Photo main = photos.get(album.mainPhotoId);
        List<Object> userTags = new ArrayList<Object>();
        if (mem != null) {
            for (String tag : mem.tags) {
                int count = 0;
                for (Album other : albums.values()) {
                    Member m = other.members.get(viewer);
                    count += m != null && m.tags.contains(tag) ? 1 : 0;
                }
                userTags.add(userTagJson(tag, count));
            }
        }
        Map<String, Object> properties = map("userLimitCount", album.userLimit, "photoLimitCount", album.photoLimit,
                "allowParticipantInviteFriends", true, "allowParticipantAddPhotos", true,
                "allowParticipantModifyAlbumInfo", album.membersModify, "photoSort", album.photoSort);
        return map("albumProperties", properties, "id", album.id, "user", userJson(album.owner), "title", album.title,
                "date", album.date, "locations", located == 0 ? null : place(latSum / located, lngSum / located),
                "areas", areas.isEmpty() ? null : String.join(" / ", areas), "photoCount", album.photos.size(),
                "updated", album.updated, "created", album.created, "userCount", album.members.size(), "users", users,
                "invitedUserIds", invitedUserIds, "photos", photoList, "ranges", ranges,
                "suggestInvite", mem != null && !suggestedFriends(album, viewer).isEmpty(),
                "suggestPhoto", mem != null && hasMetaOn(viewer, dates),
                "userType", mem != null ? "albumUser" : "invitedUser", "createType", album.createType,
                "dates", new ArrayList<String>(dates), "albumCommentCount", album.comments.size(),
                "photoCommentCount", photoComments, "inviteKey", album.inviteKey,
                "photoUpdated", album.photoUpdated == 0 ? null : album.photoUpdated,
                "commentUpdated", album.commentUpdated == 0 ? null : album.commentUpdated,
                "lastCommentUserId", album.lastCommentUserId, "lastPhotoUserId", album.lastPhotoUserId,
                "favorite", mem != null && mem.favorite, "albumBox", mem == null || mem.box == null ? null : boxJson(mem.box, viewer),
                "mainPhoto", main == null || main.album != album ? null : map("id", main.id, "path", main.path),
                "userTags", userTags);
    }

    /** The album's date and the days its photos were taken, yyyyMMdd. */
    private static Set<String> dates(Album album) {
        Set<String> dates = new TreeSet<String>();
        dates.add(album.date);
        for (Photo ph : album.photos) {
            if (ph.timestamp != null && ph.timestamp.length() >= 8) {
                dates.add(ph.timestamp.substring(0, 8));
            }
        }
        return dates;
    }

    // ------------------------------------------------------------------ media and pages

    private String storeMedia(String prefix, byte[] data) {
        if (data == null || data.length == 0) {
            throw new ApiError(400, "upload_failed", -107, "the file is empty");
        }
        String path = prefix + newToken().substring(0, 8) + (isPng(data) ? ".png" : ".jpg");
        media.put(path, data);
        return path;
    }

    private void dropMedia(String path) {
        for (Photo ph : photos.values()) {
            if (path.equals(ph.path)) {
                return;
            }
        }
        media.remove(path);
    }

    /** A stored file, at its media path or under /thumb/<size>/ (thumbnails are the file itself). */
    private Resp media(String path) {
        if (path.startsWith("/thumb/")) {
            int slash = path.indexOf('/', "/thumb/".length());
            path = slash < 0 ? path : path.substring(slash);
        }
        byte[] data = media.get(path);
        if (data == null) {
            return new Resp(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        String type = isPng(data) ? "image/png" : data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 ? "image/jpeg"
                : data.length > 2 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' ? "image/gif" : "application/octet-stream";
        return new Resp(200, type, data);
    }

    private static boolean isPng(byte[] data) {
        return data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
    }

    private Resp webPage(String name) {
        StringBuilder body = new StringBuilder();
        if (name.equals("notices")) {
            body.append("<h1>Notices</h1>");
            if (announcements.isEmpty()) {
                body.append("<p>There are no notices.</p>");
            }
            for (Notice notice : announcements) {
                body.append("<h2>").append(escape(notice.title)).append("</h2><p>")
                        .append(new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(notice.time))).append("</p>");
                Object url = notice.extras.get("url");
                if (url != null) {
                    body.append("<p><a href=\"").append(escape(url.toString())).append("\">more</a></p>");
                }
            }
        } else if (name.equals("help")) {
            body.append("<h1>Help</h1><p>Make an album from the photos of a day, invite your friends to it, and they add")
                    .append(" their photos of the same day. Suggestions show the days you took several photos.</p>");
        } else {
            return page(404, "Not found", "<p>No such page.</p>");
        }
        return page(200, name, body.toString());
    }

    private Resp termsPage(String type) {
        if (type.equals("terms")) {
            return page(200, "Terms of service", "<h1>Terms of service</h1><p>Version " + AGREEMENT_VERSION
                    + ". You keep the rights to the photos you add; members of an album see what is shared in it.</p>");
        }
        if (type.equals("privacy")) {
            return page(200, "Privacy policy", "<h1>Privacy policy</h1><p>Version " + AGREEMENT_VERSION
                    + ". Photo times and places are used to suggest albums and are not shown to others.</p>");
        }
        return page(404, "Not found", "<p>No such page.</p>");
    }

    private static Resp page(int status, String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body>"
                + body + "</body></html>";
        return new Resp(status, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ small helpers

    private Album album(String albumId) {
        Album album = albums.get(id(albumId));
        if (album == null) {
            throw new ApiError(404, "album_not_found", -308, "no such album");
        }
        return album;
    }

    private Photo photo(String photoId) {
        Photo ph = photos.get(id(photoId));
        if (ph == null) {
            throw new ApiError(404, "photo_not_found", -309, "no such photo");
        }
        return ph;
    }

    private static Comment comment(List<Comment> comments, String commentId) {
        long id = id(commentId);
        for (Comment c : comments) {
            if (c.id == id) {
                return c;
            }
        }
        throw new ApiError(404, "not_found_resource", -102, "no such comment");
    }

    private static Member member(Album album, Person me, String error, int code) {
        Member mem = album.members.get(me);
        if (mem == null) {
            throw new ApiError(403, error, code, "not a member of the album");
        }
        return mem;
    }

    private static Part firstPart(Req r, String name) {
        return firstPart(r, r.parts(), name);
    }

    private static Part firstPart(Req r, Map<String, List<Part>> parts, String name) {
        List<Part> list = parts.get(name);
        if (list == null || list.isEmpty()) {
            throw new ApiError(400, "invalid_request", -100, "the part " + name + " is missing");
        }
        return list.get(0);
    }

    /** The device uuid from X-Kakao-DeviceInfo: Android-<release>:<uuid>;gcm;<token>. */
    private static String deviceUuid(Req r) {
        String info = r.header("X-Kakao-DeviceInfo");
        if (info == null || info.indexOf(':') < 0) {
            return null;
        }
        String rest = info.substring(info.indexOf(':') + 1);
        return rest.indexOf(';') < 0 ? rest : rest.substring(0, rest.indexOf(';'));
    }

    private static String[] match(String path, String pattern) {
        String[] have = path.split("/", -1);
        String[] want = pattern.split("/", -1);
        if (have.length != want.length) {
            return null;
        }
        List<String> captured = new ArrayList<String>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].equals("*")) {
                if (have[i].isEmpty()) {
                    return null;
                }
                captured.add(have[i]);
            } else if (!want[i].equals(have[i])) {
                return null;
            }
        }
        return captured.toArray(new String[0]);
    }

    private static <T> List<T> slice(List<T> list, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), list.size());
        return list.subList(from, Math.min(list.size(), from + Math.max(limit, 0)));
    }

    private static long id(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "invalid_request", -100, "not an id: " + s);
        }
    }

    private static long longValue(JsonNode node) {
        return node.isNumber() ? node.asLong() : id(node.asText());
    }

    private static int intParam(Req r, String name, int otherwise) {
        String value = r.param(name);
        return value == null || value.isEmpty() ? otherwise : (int) id(value);
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static boolean validDate(String date) {
        if (date == null || date.length() != 8) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setLenient(false);
        try {
            format.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    private static String place(double lat, double lng) {
        return String.format(java.util.Locale.US, "%.4f, %.4f", lat, lng);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? number(x[i]) : 0, i < y.length ? number(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int number(String s) {
        String digits = s.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private long nextId() {
        return nextId++;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hash(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))).substring(0, 20);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /** An ordered map from key, value pairs; null values stay (the app's models know every key). */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
