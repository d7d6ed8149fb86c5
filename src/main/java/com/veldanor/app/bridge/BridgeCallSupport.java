/*
 * Checks the parameters of named bridge calls before native handlers act on them, and gives a
 * single way to send results or errors back. validateCallParams picks a case by call name, checks
 * the object's keys with requireMap, then checks each field's type with the small require helpers.
 * Any failure throws BridgeCallException, whose code is always one of ALL_ERROR_CODES.
 * BridgeReplyPort implementations supply only resolve and reject, and the default methods turn
 * exceptions into "CODE: message" strings through toWireReason.
 */
package com.veldanor.app.bridge;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 原生异步回包与参数校验统一支撑
 * 入参校验结果以 BridgeCallException 传播，reject 阶段统一转成 "E_CODE: 描述"
 */
public final class BridgeCallSupport {

    public static final String E_CANCELLED = "E_CANCELLED";
    public static final String E_PENDING = "E_PENDING";
    public static final String E_PAY_FAILED = "E_PAY_FAILED";
    public static final String E_NETWORK = "E_NETWORK";
    public static final String E_PERMISSION_DENIED = "E_PERMISSION_DENIED";
    public static final String E_NOT_INSTALLED = "E_NOT_INSTALLED";
    public static final String E_UNSUPPORTED = "E_UNSUPPORTED";
    public static final String E_AUTH_REVOKED = "E_AUTH_REVOKED";
    public static final String E_INTERNAL = "E_INTERNAL";

    /**
     * This is the whitelist the exception constructor checks against. A new code constant that is
     * not added here is silently rewritten to E_INTERNAL. The set is unmodifiable, so callers
     * cannot extend it at runtime.
     */
    public static final Set<String> ALL_ERROR_CODES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        E_CANCELLED, E_PENDING, E_PAY_FAILED, E_NETWORK, E_PERMISSION_DENIED,
        E_NOT_INSTALLED, E_UNSUPPORTED, E_AUTH_REVOKED, E_INTERNAL
    )));

    /** 回包端口 */
    public interface BridgeReplyPort {
        /**
         * Implementations provide only resolve and reject, and every default method below ends in
         * one of these two.
         */
        void resolve(@Nullable Object value);
        void reject(@NonNull String reason);
        default void resolveNull() { resolve(null); }
        /**
         * Builds an exception only to reuse its code normalization and wire format. An unknown
         * code such as "E_FOO" with message "x" is sent as "E_INTERNAL: x".
         */
        default void rejectError(@NonNull String code, @NonNull String message) {
            reject(new BridgeCallException(code, message).toWireReason());
        }
        default void rejectException(@NonNull BridgeCallException exception) {
            reject(exception.toWireReason());
        }
    }

    /** 入参校验异常：携带有效错误码，未知错误码回落为 E_INTERNAL */
    public static final class BridgeCallException extends Exception {
        /**
         * Fixed at construction and always a member of ALL_ERROR_CODES.
         */
        private final String code;

        public BridgeCallException(String code, String message) {
            super(message);
            // The caller's code is kept only if it is whitelisted. For example, (E_NETWORK, "m")
            // keeps E_NETWORK, while ("E_TIMEOUT", "m") or a null code becomes E_INTERNAL.
            this.code = ALL_ERROR_CODES.contains(code) ? code : E_INTERNAL;
        }

        public String getCode() { return code; }
        /**
         * Produces the string passed to reject. For example, (E_PAY_FAILED, "declined") becomes
         * "E_PAY_FAILED: declined", and a null message is rendered as "E_PAY_FAILED: null".
         */
        public String toWireReason() { return code + ": " + getMessage(); }
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private BridgeCallSupport() {}

    /** 按白名单校验入参形状；null 代表无入参 */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void validateCallParams(@NonNull String callName, @Nullable Object rawParams) throws BridgeCallException {
        // A normal return means the parameters are valid. An unknown call name throws
        // E_UNSUPPORTED, and every shape failure, including a bad share scene, throws E_INTERNAL.
        switch (callName) {
            case "consent.accept": {
                // When the allowed and required sets are the same, the map must have exactly those
                // keys, each with a non-null value.
                Map<String, Object> m = requireMap(rawParams, setOf("version"), setOf("version"));
                requireNonEmptyString(m, "version");
                break;
            }
            case "auth.save": {
                Map<String, Object> m = requireMap(rawParams, setOf("accessToken", "refreshToken", "expiresAt"),
                    setOf("accessToken", "refreshToken", "expiresAt"));
                requireNonEmptyString(m, "accessToken");
                requireNonEmptyString(m, "refreshToken");
                // expiresAt may be fractional, since only its being numeric is checked.
                requireNumber(m, "expiresAt");
                break;
            }
            case "auth.refresh":
            case "auth.clear":
            case "auth.oneTap":
                // These calls take no parameters, so any non-null value is rejected, even an empty
                // map.
                requireNull(rawParams, callName);
                break;
            case "push.permission":
            case "push.request":
            case "push.register":
                requireNull(rawParams, callName);
                break;
            case "pay.alipay": {
                Map<String, Object> m = requireMap(rawParams, setOf("orderStr"), setOf("orderStr"));
                requireNonEmptyString(m, "orderStr");
                break;
            }
            case "pay.wechat": {
                Set<String> keys = setOf("appId", "partnerId", "prepayId", "package", "nonceStr", "timestamp", "sign");
                // orderNo is optional: PayHandler hands it on for the pay.returned event.
                Set<String> allowed = new HashSet<>(keys);
                allowed.add("orderNo");
                Map<String, Object> m = requireMap(rawParams, allowed, keys);
                // The keys come from a HashSet, so when several fields are bad, which one is
                // reported first does not follow the order written above.
                for (String key : keys) requireNonEmptyString(m, key);
                break;
            }
            case "pay.methods":
                requireNull(rawParams, callName);
                break;
            case "pay.iap.products": {
                Map<String, Object> m = requireMap(rawParams, setOf("ids"), setOf("ids"));
                // An empty ids list passes, and only each element's type is checked, so blank
                // strings are allowed.
                requireStringList(m, "ids");
                break;
            }
            case "pay.iap.purchase": {
                // offer is allowed but not required. An explicit null offer passes, because the
                // check below skips null values.
                Map<String, Object> m = requireMap(rawParams, setOf("productId", "appAccountToken", "offer"),
                    setOf("productId", "appAccountToken"));
                requireNonEmptyString(m, "productId");
                // requireNonEmptyString returns the value, which lets it be chained straight into
                // the UUID check.
                requireUuid(requireNonEmptyString(m, "appAccountToken"), "appAccountToken");
                if (m.get("offer") != null) {
                    Map<String, Object> offer = requireMap(m.get("offer"),
                        setOf("id", "keyId", "nonce", "timestamp", "signature"),
                        setOf("id", "keyId", "nonce", "timestamp", "signature"));
                    requireNonEmptyString(offer, "id");
                    requireNonEmptyString(offer, "keyId");
                    requireUuid(requireNonEmptyString(offer, "nonce"), "offer.nonce");
                    // The timestamp must be whole: 1700.0 passes but 1700.5 fails. The returned
                    // long is discarded.
                    requireInteger(offer, "timestamp");
                    requireNonEmptyString(offer, "signature");
                }
                break;
            }
            case "pay.iap.finish": {
                Map<String, Object> m = requireMap(rawParams, setOf("transactionId"), setOf("transactionId"));
                requireNonEmptyString(m, "transactionId");
                break;
            }
            case "pay.iap.restore":
            case "pay.iap.manage":
                requireNull(rawParams, callName);
                break;
            case "liveActivity.start": {
                Map<String, Object> m = requireMap(rawParams, setOf("matchId", "attrs", "state"),
                    setOf("matchId", "attrs", "state"));
                requireNonEmptyString(m, "matchId");
                requireNestedObject(m, "attrs");
                requireNestedObject(m, "state");
                break;
            }
            case "liveActivity.end": {
                // state is optional. If it is present but null it is skipped, and if it is
                // non-null it must be a map.
                Map<String, Object> m = requireMap(rawParams, setOf("matchId", "state"), setOf("matchId"));
                requireNonEmptyString(m, "matchId");
                if (m.get("state") != null) requireNestedObject(m, "state");
                break;
            }
            case "liveActivity.list":
                requireNull(rawParams, callName);
                break;
            case "widget.update": {
                Map<String, Object> m = requireMap(rawParams, setOf("payload"), setOf("payload"));
                requireNestedObject(m, "payload");
                break;
            }
            case "ota.status":
            case "ota.check":
            case "app.update":
                requireNull(rawParams, callName);
                break;
            case "share.wechat": {
                Set<String> keys = setOf("scene", "url", "title", "desc", "thumbUrl");
                Map<String, Object> m = requireMap(rawParams, keys, keys);
                String scene = requireNonEmptyString(m, "scene");
                // The comparison is exact and case-sensitive, so "Session" fails. The failure is
                // reported as E_INTERNAL, like every other shape error.
                if (!"session".equals(scene) && !"timeline".equals(scene)) {
                    throw new BridgeCallException(E_INTERNAL, "scene 只能为 session 或 timeline");
                }
                requireNonEmptyString(m, "url");
                requireNonEmptyString(m, "title");
                requireNonEmptyString(m, "desc");
                requireNonEmptyString(m, "thumbUrl");
                break;
            }
            case "share.system": {
                Map<String, Object> m = requireMap(rawParams, setOf("title", "text", "url", "imageUrl"),
                    setOf("title", "url"));
                requireNonEmptyString(m, "title");
                requireNonEmptyString(m, "url");
                // An absent or null value passes, and so does an empty string, since only the type
                // is checked.
                optionalString(m, "text");
                optionalString(m, "imageUrl");
                break;
            }
            case "media.saveImage": {
                Map<String, Object> m = requireMap(rawParams, setOf("url"), setOf("url"));
                requireNonEmptyString(m, "url");
                break;
            }
            case "review.request":
                requireNull(rawParams, callName);
                break;
            case "app.openStore": {
                // null skips validation entirely. Otherwise no key is required, so an empty map
                // also passes.
                if (rawParams == null) break;
                Map<String, Object> m = requireMap(rawParams, setOf("url"), Collections.emptySet());
                optionalString(m, "url");
                break;
            }
            case "app.openSettings":
                requireNull(rawParams, callName);
                break;
            case "analytics.track": {
                // props must be present and must be a map, but an empty map passes because its
                // contents are not inspected.
                Map<String, Object> m = requireMap(rawParams, setOf("event", "props"), setOf("event", "props"));
                requireNonEmptyString(m, "event");
                requireNestedObject(m, "props");
                break;
            }
            default:
                throw new BridgeCallException(E_UNSUPPORTED, "未识别的桥方法：" + callName);
        }
    }

    /**
     * Shared by every parameterless call. The call name is included in the message.
     */
    private static void requireNull(@Nullable Object raw, @NonNull String callName) throws BridgeCallException {
        if (raw != null) throw new BridgeCallException(E_INTERNAL, callName + " 不接受任何入参");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static Map<String, Object> requireMap(@Nullable Object raw, @NonNull Set<String> allowedKeys,
                                                 @NonNull Set<String> requiredKeys) throws BridgeCallException {
        // A null value also fails this instanceof check, so a required-object call given no
        // parameters is rejected here.
        if (!(raw instanceof Map)) throw new BridgeCallException(E_INTERNAL, "入参必须为 JSON 对象");
        Map<String, Object> map = (Map<String, Object>) raw;
        // Required keys are checked before extra keys, so a map that has both problems reports the
        // missing field.
        for (String req : requiredKeys) {
            // A key present with a null value counts as missing.
            if (!map.containsKey(req) || map.get(req) == null) {
                throw new BridgeCallException(E_INTERNAL, "缺少必填字段：" + req);
            }
        }
        for (Object keyObj : map.keySet()) {
            // Keys are compared by their text form, so a null key becomes "null" and is rejected
            // unless that name is allowed.
            String key = String.valueOf(keyObj);
            if (!allowedKeys.contains(key)) {
                throw new BridgeCallException(E_INTERNAL, "不允许的额外字段：" + key);
            }
        }
        // The same map instance is returned after an unchecked cast, not a copy.
        return map;
    }

    @NonNull
    public static String requireNonEmptyString(@NonNull Map<String, Object> map, @NonNull String key)
        throws BridgeCallException {
        Object val = map.get(key);
        // Because this is an instanceof check, absent and null values fail here as "must be a
        // string".
        if (!(val instanceof String)) throw new BridgeCallException(E_INTERNAL, "字段 " + key + " 必须是字符串");
        // A whitespace-only value such as "  " counts as empty, but a value that passes is
        // returned untrimmed.
        if (((String) val).trim().isEmpty()) throw new BridgeCallException(E_INTERNAL, "字段 " + key + " 不能为空");
        return (String) val;
    }

    @Nullable
    public static String optionalString(@NonNull Map<String, Object> map, @NonNull String key)
        throws BridgeCallException {
        Object val = map.get(key);
        if (val == null) return null;
        if (!(val instanceof String)) throw new BridgeCallException(E_INTERNAL, "可选字段 " + key + " 必须是字符串");
        return (String) val;
    }

    public static double requireNumber(@NonNull Map<String, Object> map, @NonNull String key)
        throws BridgeCallException {
        Object val = map.get(key);
        // Any Number subtype is accepted and widened to double, so long values above 2^53 lose
        // precision.
        if (!(val instanceof Number) || val instanceof Boolean) {
            throw new BridgeCallException(E_INTERNAL, "字段 " + key + " 必须是数值");
        }
        return ((Number) val).doubleValue();
    }

    public static long requireInteger(@NonNull Map<String, Object> map, @NonNull String key)
        throws BridgeCallException {
        double d = requireNumber(map, key);
        // rint leaves whole values unchanged: 3.0 passes and 3.5 fails. NaN also fails, because
        // NaN never equals itself, while infinity passes and casts to Long.MAX_VALUE.
        if (Math.rint(d) != d) throw new BridgeCallException(E_INTERNAL, "字段 " + key + " 必须是整数");
        return (long) d;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static List<String> requireStringList(@NonNull Map<String, Object> map, @NonNull String key)
        throws BridgeCallException {
        Object val = map.get(key);
        // An absent or null value fails this check, but an empty list passes.
        if (!(val instanceof List)) throw new BridgeCallException(E_INTERNAL, "字段 " + key + " 必须是字符串数组");
        List<?> rawList = (List<?>) val;
        for (Object elem : rawList) {
            if (!(elem instanceof String)) throw new BridgeCallException(E_INTERNAL, "数组 " + key + " 包含非字符串元素");
        }
        // The cast is valid because every element was checked above. The same list instance is
        // returned.
        return (List<String>) rawList;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static Map<String, Object> requireNestedObject(@NonNull Map<String, Object> map, @NonNull String key)
        throws BridgeCallException {
        Object val = map.get(key);
        // Only the type is checked here, and the nested keys and values are left unvalidated.
        if (!(val instanceof Map)) throw new BridgeCallException(E_INTERNAL, "字段 " + key + " 必须是嵌套对象");
        return (Map<String, Object>) val;
    }

    private static void requireUuid(@NonNull String value, @NonNull String key) throws BridgeCallException {
        try {
            // The parsed UUID is discarded; only whether parsing throws matters.
            UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            throw new BridgeCallException(E_INTERNAL, key + " 必须为有效 UUID");
        }
    }

    @NonNull
    private static Set<String> setOf(@NonNull String... items) {
        // Builds a new mutable set on every call, so callers never share an instance.
        return new HashSet<>(Arrays.asList(items));
    }
}
