/*
 * Keeps an over-the-air package in one of three slot files under a root directory and records its
 * build numbers, digests, revoked builds and highest accepted build in a properties file. Each
 * synchronized method reloads that file and writes it back, so the file is the shared state
 * between calls and restarts. A package moves in this order: stageNextPackage or
 * stageNextPackageFile writes the next slot; selectOnLaunch promotes next to trying;
 * confirmTrialSuccess moves trying to current. A trial that is never confirmed before the next
 * launch, or a recordRuntimeFailure call, revokes that build and falls back to current or to the
 * bundled build.
 */
package com.veldanor.app.ota;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

public final class OtaSlotEngine {
    /**
     * Which package a launch runs: the one shipped inside the host (BUNDLED), a package on its
     * first unconfirmed run (TRYING), or the last confirmed package (CURRENT).
     */
    public enum SlotKind {
        BUNDLED,
        TRYING,
        CURRENT
    }

    /**
     * Result of a slot choice. packageFile is null for BUNDLED; rolledBackBuild and rollbackReason
     * are null unless this choice followed a rollback.
     */
    public static final class LaunchDecision {
        public final SlotKind slotKind;
        public final File packageFile;
        public final int runningBuild;
        public final Integer rolledBackBuild;
        public final String rollbackReason;

        public LaunchDecision(SlotKind slotKind, File packageFile, int runningBuild,
                              Integer rolledBackBuild, String rollbackReason) {
            this.slotKind = slotKind;
            this.packageFile = packageFile;
            this.runningBuild = runningBuild;
            this.rolledBackBuild = rolledBackBuild;
            this.rollbackReason = rollbackReason;
        }

        public boolean isTrial() {
            return slotKind == SlotKind.TRYING;
        }
    }

    private final File rootDir;
    private final File trustFile;
    private final File nextFile;
    private final File tryingFile;
    private final File currentFile;
    private final int bundledBuild;
    private final int bridgeVersion;
    /**
     * In-memory only and never saved; it holds bundledBuild until selectOnLaunch or a later call
     * picks a slot. It also sets the lower limit on staged build numbers.
     */
    private int activeRunningBuild;

    public OtaSlotEngine(File rootDir, int bundledBuild, int bridgeVersion) {
        this.rootDir = rootDir;
        this.trustFile = new File(new File(rootDir, "trust"), "state.properties");
        this.nextFile = new File(rootDir, "next.nshpkg");
        this.tryingFile = new File(rootDir, "trying.nshpkg");
        this.currentFile = new File(rootDir, "current.nshpkg");
        // Both numbers are clamped to at least 1, so a bundledBuild of 0 becomes 1 and the
        // "greater than bundled" checks below never accept build 0.
        this.bundledBuild = Math.max(1, bundledBuild);
        this.bridgeVersion = Math.max(1, bridgeVersion);
        this.activeRunningBuild = this.bundledBuild;
        ensureDirs();
    }

    /**
     * Runs once per start, before the chosen package loads. It first handles an unconfirmed trial,
     * then tries to promote next, then tries current, and otherwise returns bundled.
     */
    public synchronized LaunchDecision selectOnLaunch() {
        Properties p = loadProps();
        Integer rolledBackBuild = null;
        String rollbackReason = null;

        // 1. 试用崩溃保护：上次试用未确认即视为崩溃
        int tryingBuild = parseInt(p.getProperty("tryingBuild"), 0);
        // A leftover trying file or tryingBuild means the last trial ended without
        // confirmTrialSuccess, so it counts as a crash. The counter rises even when only the file
        // is left, but a build is revoked only when its number is known.
        if (tryingFile.exists() || tryingBuild > 0) {
            deleteQuietly(tryingFile);
            p.remove("tryingBuild");
            p.remove("tryingSha256");
            int crashCount = parseInt(p.getProperty("trialCrashCount"), 0) + 1;
            p.setProperty("trialCrashCount", String.valueOf(crashCount));

            if (tryingBuild > 0) {
                rolledBackBuild = tryingBuild;
                rollbackReason = "ota_rollback: build=" + tryingBuild + " crashed_during_trial";
                p.setProperty("lastRollbackBuild", String.valueOf(tryingBuild));
                p.setProperty("lastRollbackReason", rollbackReason);
                Set<Integer> revoked = parseSet(p.getProperty("revokedBuilds"));
                revoked.add(tryingBuild);
                p.setProperty("revokedBuilds", joinSet(revoked));
            }
            // Saved at once so the revocation stays on disk even if promotion below fails or the
            // process dies.
            saveProps(p);
        }

        Set<Integer> revoked = parseSet(p.getProperty("revokedBuilds"));
        int acceptedMax = parseInt(p.getProperty("acceptedMaxBuild"), bundledBuild);

        // 2. 尝试晋升 next.nshpkg 为 trying
        int nextBuild = parseInt(p.getProperty("nextBuild"), 0);
        // The limit is max(bundled, acceptedMax - 1). Example: bundled 10, acceptedMax 12 gives
        // 11, so nextBuild 12 is promoted and 11 is not. A revoked build or a missing next file is
        // skipped.
        if (nextBuild > Math.max(bundledBuild, acceptedMax - 1) && !revoked.contains(nextBuild) && nextFile.isFile()) {
            try {
                // Moving the file, instead of copying it, leaves next empty, so the same package
                // is never promoted twice.
                Files.move(nextFile.toPath(), tryingFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                String nextSha = p.getProperty("nextSha256", "");
                p.remove("nextBuild");
                p.remove("nextSha256");
                p.setProperty("tryingBuild", String.valueOf(nextBuild));
                if (!nextSha.isEmpty()) {
                    p.setProperty("tryingSha256", nextSha);
                }
                saveProps(p);
                // The trying record is saved before returning, so a crash during the trial is
                // found by step 1 on the next launch.
                activeRunningBuild = nextBuild;
                return new LaunchDecision(SlotKind.TRYING, tryingFile, nextBuild, rolledBackBuild, rollbackReason);
            } catch (IOException e) {
                // 移动失败，丢弃 next 包
                deleteQuietly(nextFile);
                p.remove("nextBuild");
                p.remove("nextSha256");
                saveProps(p);
            }
        }

        // 3. 读取 current 槽位
        int currentBuild = parseInt(p.getProperty("currentBuild"), 0);
        // Current must be newer than bundled and no older than acceptedMax. Example: acceptedMax
        // 12 with currentBuild 11 goes to bundled.
        if (currentBuild > bundledBuild && currentBuild >= acceptedMax && !revoked.contains(currentBuild) && currentFile.isFile()) {
            activeRunningBuild = currentBuild;
            return new LaunchDecision(SlotKind.CURRENT, currentFile, currentBuild, rolledBackBuild, rollbackReason);
        }

        // 4. 回退到 bundled
        activeRunningBuild = bundledBuild;
        return new LaunchDecision(SlotKind.BUNDLED, null, bundledBuild, rolledBackBuild, rollbackReason);
    }

    /**
     * Call this after a trial run works. It moves trying to current, copies its digest, raises
     * acceptedMaxBuild and resets the crash count. It returns false, with the properties
     * untouched, if no trial is pending or the move fails.
     */
    public synchronized boolean confirmTrialSuccess() {
        Properties p = loadProps();
        int tryingBuild = parseInt(p.getProperty("tryingBuild"), 0);
        if (tryingBuild > 0 && tryingFile.isFile()) {
            try {
                Files.move(tryingFile.toPath(), currentFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                String tryingSha = p.getProperty("tryingSha256", "");
                p.remove("tryingBuild");
                p.remove("tryingSha256");
                p.setProperty("currentBuild", String.valueOf(tryingBuild));
                if (!tryingSha.isEmpty()) {
                    p.setProperty("currentSha256", tryingSha);
                }
                // acceptedMaxBuild only grows. Example: stored 12, trial 11 keeps 12; with nothing
                // stored, bundledBuild is the starting value.
                p.setProperty("acceptedMaxBuild", String.valueOf(Math.max(parseInt(p.getProperty("acceptedMaxBuild"), bundledBuild), tryingBuild)));
                p.setProperty("trialCrashCount", "0");
                activeRunningBuild = tryingBuild;
                saveProps(p);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Blames the trying build if one is recorded, and otherwise the build now running. A build
     * above bundled is revoked, its slot is deleted if it is current, and the host's next slot
     * choice is returned.
     */
    public synchronized LaunchDecision recordRuntimeFailure(String reason) {
        Properties p = loadProps();
        int failedBuild = parseInt(p.getProperty("tryingBuild"), activeRunningBuild);
        deleteQuietly(tryingFile);
        p.remove("tryingBuild");

        Set<Integer> revoked = parseSet(p.getProperty("revokedBuilds"));
        // A failure of the bundled build revokes nothing, because that build cannot be replaced.
        if (failedBuild > bundledBuild) {
            revoked.add(failedBuild);
            p.setProperty("revokedBuilds", joinSet(revoked));
        }

        int currentBuild = parseInt(p.getProperty("currentBuild"), 0);
        if (currentBuild == failedBuild) {
            deleteQuietly(currentFile);
            p.remove("currentBuild");
        }

        String rollbackMsg = "ota_rollback: build=" + failedBuild + " reason=" + reason;
        p.setProperty("lastRollbackBuild", String.valueOf(failedBuild));
        p.setProperty("lastRollbackReason", rollbackMsg);
        saveProps(p);

        // Read again after the possible removal above. If current was the failed build this gives
        // 0 and the result is BUNDLED. If a trial failed while current 12 is still good, the
        // result is CURRENT 12.
        currentBuild = parseInt(p.getProperty("currentBuild"), 0);
        if (currentBuild > bundledBuild && !revoked.contains(currentBuild) && currentFile.isFile()) {
            activeRunningBuild = currentBuild;
            return new LaunchDecision(SlotKind.CURRENT, currentFile, currentBuild, failedBuild, rollbackMsg);
        }

        activeRunningBuild = bundledBuild;
        return new LaunchDecision(SlotKind.BUNDLED, null, bundledBuild, failedBuild, rollbackMsg);
    }

    /**
     * Checks in this order: payload not empty, bridge version, SHA-256 against the caller's hex,
     * then build number, before anything is written. Different failures raise different
     * exceptions.
     */
    public synchronized void stageNextPackage(byte[] bytes, int targetBuild, String sha256Hex, int minBridgeVersion) throws IOException {
        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("OTA 包字节为空");
        }
        if (minBridgeVersion > bridgeVersion) {
            throw new IllegalArgumentException("OTA 要求的最低桥版本超过当前宿主：" + minBridgeVersion);
        }
        String actualSha = sha256Hex(bytes);
        // The compare ignores case. A null expected digest never matches, so it ends in a
        // SecurityException.
        if (!actualSha.equalsIgnoreCase(sha256Hex)) {
            throw new SecurityException("OTA 包 SHA-256 摘要不匹配");
        }

        validateTargetBuildAllowed(targetBuild);
        ensureDirs();

        // Written to a temp file, synced to the device, then moved, so next.nshpkg never holds a
        // half-written package.
        File tmpNext = new File(rootDir, "next.nshpkg.tmp");
        try (FileOutputStream fos = new FileOutputStream(tmpNext)) {
            fos.write(bytes);
            fos.getFD().sync();
        }
        Files.move(tmpNext.toPath(), nextFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

        recordNextSlot(targetBuild, actualSha);
    }

    /**
     * Same checks as the byte-array version, for a package already on disk. The caller's file is
     * moved into the next slot, so it is gone afterwards.
     */
    public synchronized void stageNextPackageFile(File packageFile, int targetBuild, String sha256Hex, int minBridgeVersion) throws IOException {
        if (packageFile == null || !packageFile.isFile() || packageFile.length() <= 0L) {
            throw new IllegalArgumentException("OTA 包文件缺失或为空");
        }
        if (minBridgeVersion > bridgeVersion) {
            throw new IllegalArgumentException("OTA 要求的最低桥版本超过当前宿主：" + minBridgeVersion);
        }
        String actualSha = sha256Hex(packageFile);
        if (!actualSha.equalsIgnoreCase(sha256Hex)) {
            throw new SecurityException("OTA 包 SHA-256 摘要不匹配");
        }

        validateTargetBuildAllowed(targetBuild);
        ensureDirs();

        Files.move(packageFile.toPath(), nextFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        recordNextSlot(targetBuild, actualSha);
    }

    /**
     * A target must be newer than every build known so far. Example: bundled 10, acceptedMax 12,
     * current 12, running 13 gives a minimum of 13, so 13 is rejected and 14 passes unless it is
     * revoked.
     */
    private void validateTargetBuildAllowed(int targetBuild) {
        Properties p = loadProps();
        int acceptedMax = parseInt(p.getProperty("acceptedMaxBuild"), bundledBuild);
        int currentBuild = parseInt(p.getProperty("currentBuild"), 0);

        int minAcceptedBuild = bundledBuild;
        minAcceptedBuild = Math.max(minAcceptedBuild, acceptedMax);
        minAcceptedBuild = Math.max(minAcceptedBuild, currentBuild);
        minAcceptedBuild = Math.max(minAcceptedBuild, activeRunningBuild);

        if (targetBuild <= minAcceptedBuild) {
            throw new SecurityException("拒绝降级或重复构建号：" + targetBuild + " <= " + minAcceptedBuild);
        }

        Set<Integer> revoked = parseSet(p.getProperty("revokedBuilds"));
        if (revoked.contains(targetBuild)) {
            throw new SecurityException("目标构建号已被吊销：" + targetBuild);
        }
    }

    /**
     * Called only after the file is in place. A crash between the move and this save leaves a next
     * file with no nextBuild, which selectOnLaunch does not promote.
     */
    private void recordNextSlot(int targetBuild, String sha256Hex) {
        Properties p = loadProps();
        p.setProperty("nextBuild", String.valueOf(targetBuild));
        p.setProperty("nextSha256", sha256Hex);
        saveProps(p);
    }

    /**
     * Matches a slot file against the digest saved for that slot. A file that is neither the
     * trying nor the current slot, or a stored digest that is not 64 characters, always throws.
     */
    public synchronized void verifySlotIntegrity(File packageFile) {
        if (packageFile == null || !packageFile.isFile() || packageFile.length() <= 0L) {
            throw new SecurityException("待运行 OTA 包文件缺失或为空");
        }

        try {
            String actualSha = sha256Hex(packageFile);
            Properties p = loadProps();
            String expectedSha = null;
            // File.equals compares paths, so the argument must be built from the same path as the
            // slot field to be recognized.
            if (packageFile.equals(tryingFile)) {
                expectedSha = p.getProperty("tryingSha256");
            } else if (packageFile.equals(currentFile)) {
                expectedSha = p.getProperty("currentSha256");
            }

            if (expectedSha != null && expectedSha.trim().length() == 64) {
                if (!actualSha.equalsIgnoreCase(expectedSha.trim())) {
                    throw new SecurityException("OTA 槽位文件摘要缺失或已被篡改");
                }
            } else {
                throw new SecurityException("OTA 槽位文件摘要缺失或已被篡改");
            }
        } catch (IOException e) {
            throw new SecurityException("读取待验签 OTA 槽位文件失败", e);
        }
    }

    /**
     * Streams the file through an Ed25519 verifier. The signature must decode to exactly 64 bytes.
     * The root key may be 32 raw bytes or a 44-byte SPKI, both in Base64.
     */
    public static void verifyEd25519Signature(File packageFile, String signatureBase64, String rootPublicKeyBase64) {
        if (packageFile == null || !packageFile.isFile() || packageFile.length() <= 0L) {
            throw new SecurityException("OTA 文件缺失或为空，拒绝验签");
        }
        if (signatureBase64 == null || signatureBase64.trim().isEmpty()) {
            throw new SecurityException("OTA 包缺少离线 Ed25519 签名");
        }
        if (rootPublicKeyBase64 == null || rootPublicKeyBase64.trim().isEmpty()) {
            throw new SecurityException("宿主未配置离线 OTA 根公钥");
        }

        try {
            byte[] signatureBytes = Base64.getDecoder().decode(signatureBase64.trim());
            if (signatureBytes.length != 64) {
                throw new SecurityException("OTA Ed25519 签名长度不合法");
            }

            // Both accepted key forms become the SPKI encoding, which X509EncodedKeySpec needs.
            byte[] pubKeyX509 = toX509SpkiEd25519(rootPublicKeyBase64.trim());
            KeyFactory kf = KeyFactory.getInstance("Ed25519");
            PublicKey rootPubKey = kf.generatePublic(new X509EncodedKeySpec(pubKeyX509));

            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(rootPubKey);

            // Reads in 16 KiB chunks, so large packages are never held in memory whole.
            byte[] buffer = new byte[16384];
            int read;
            try (FileInputStream fis = new FileInputStream(packageFile)) {
                while ((read = fis.read(buffer)) > 0) {
                    sig.update(buffer, 0, read);
                }
            }

            if (!sig.verify(signatureBytes)) {
                throw new SecurityException("OTA 包 Ed25519 根公钥验签失败");
            }
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new SecurityException("OTA 包 Ed25519 验签执行失败：" + e.getMessage(), e);
        }
    }

    /**
     * Same checks and key handling as the file version, over an in-memory payload.
     */
    public static void verifyEd25519Signature(byte[] payloadBytes, String signatureBase64, String rootPublicKeyBase64) {
        if (payloadBytes == null || payloadBytes.length == 0) {
            throw new SecurityException("OTA 载荷为空，拒绝验签");
        }
        if (signatureBase64 == null || signatureBase64.trim().isEmpty()) {
            throw new SecurityException("OTA 包缺少离线 Ed25519 签名");
        }
        if (rootPublicKeyBase64 == null || rootPublicKeyBase64.trim().isEmpty()) {
            throw new SecurityException("宿主未配置离线 OTA 根公钥");
        }

        try {
            byte[] signatureBytes = Base64.getDecoder().decode(signatureBase64.trim());
            if (signatureBytes.length != 64) {
                throw new SecurityException("OTA Ed25519 签名长度不合法");
            }

            byte[] pubKeyX509 = toX509SpkiEd25519(rootPublicKeyBase64.trim());
            KeyFactory kf = KeyFactory.getInstance("Ed25519");
            PublicKey rootPubKey = kf.generatePublic(new X509EncodedKeySpec(pubKeyX509));

            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(rootPubKey);
            sig.update(payloadBytes);

            if (!sig.verify(signatureBytes)) {
                throw new SecurityException("OTA 包 Ed25519 根公钥验签失败");
            }
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new SecurityException("OTA 包 Ed25519 验签执行失败：" + e.getMessage(), e);
        }
    }

    /**
     * Returns the key as Base64 of its 32 raw bytes. Invalid Base64 raises the decoder's
     * IllegalArgumentException here, not a SecurityException.
     */
    public static String normalizeRawEd25519PublicKeyBase64(String publicKeyBase64) {
        if (publicKeyBase64 == null || publicKeyBase64.trim().isEmpty()) {
            throw new SecurityException("OTA 根公钥为空");
        }
        byte[] bytes = Base64.getDecoder().decode(publicKeyBase64.trim());
        // Re-encoding gives one canonical string, for example without the surrounding whitespace
        // that trim removed.
        if (bytes.length == 32) {
            return Base64.getEncoder().encodeToString(bytes);
        }

        // Ed25519 公钥的 X.509 SPKI DER 前缀
        byte[] x509Prefix = new byte[]{
                (byte) 0x30, (byte) 0x2a, (byte) 0x30, (byte) 0x05, (byte) 0x06, (byte) 0x03, (byte) 0x2b,
                (byte) 0x65, (byte) 0x70, (byte) 0x03, (byte) 0x21, (byte) 0x00
        };
        // 12 prefix bytes plus 32 key bytes give 44. Only that exact length with a matching prefix
        // is stripped to the raw key.
        if (bytes.length == 44 && Arrays.equals(Arrays.copyOf(bytes, x509Prefix.length), x509Prefix)) {
            return Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, x509Prefix.length, bytes.length));
        }

        throw new SecurityException("OTA 根公钥格式不合法（必须为 32 字节原始或 44 字节 SPKI Ed25519 Base64）");
    }

    /**
     * The reverse of normalize: the 32 raw bytes behind the fixed 12-byte prefix give the 44-byte
     * SPKI that KeyFactory reads.
     */
    private static byte[] toX509SpkiEd25519(String rootPublicKeyBase64) {
        byte[] rawPublicKey = Base64.getDecoder().decode(normalizeRawEd25519PublicKeyBase64(rootPublicKeyBase64));
        // Ed25519 公钥的 X.509 SPKI DER 前缀
        byte[] prefix = new byte[]{
                (byte) 0x30, (byte) 0x2a, (byte) 0x30, (byte) 0x05, (byte) 0x06, (byte) 0x03, (byte) 0x2b,
                (byte) 0x65, (byte) 0x70, (byte) 0x03, (byte) 0x21, (byte) 0x00
        };
        byte[] complete = new byte[prefix.length + rawPublicKey.length];
        System.arraycopy(prefix, 0, complete, 0, prefix.length);
        System.arraycopy(rawPublicKey, 0, complete, prefix.length, rawPublicKey.length);
        return complete;
    }

    /**
     * Reports the bundled build, the running build, and a pendingBuild only while a next package
     * is recorded.
     */
    public synchronized Map<String, Object> statusSnapshot() {
        Properties p = loadProps();
        Map<String, Object> snap = new LinkedHashMap<>();
        snap.put("bundledBuild", bundledBuild);
        snap.put("runningBuild", activeRunningBuild);

        int pendingBuild = parseInt(p.getProperty("nextBuild"), 0);
        if (pendingBuild > 0) {
            snap.put("pendingBuild", pendingBuild);
        }
        return snap;
    }

    /**
     * Returns null rather than 0 when no rollback was ever recorded.
     */
    public synchronized Integer lastRollbackBuild() {
        Properties p = loadProps();
        int last = parseInt(p.getProperty("lastRollbackBuild"), 0);
        return last > 0 ? last : null;
    }

    /**
     * Returns 64 lowercase hex characters, the same form that is stored in the properties and
     * compared without regard to case.
     */
    public static String sha256Hex(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(bytes);
            return formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("缺少 SHA-256 算法支持", e);
        }
    }

    public static String sha256Hex(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[16384];
            int read;
            try (FileInputStream fis = new FileInputStream(file)) {
                // read returns -1 at end of file, which ends the loop. Zero could only come from
                // an empty buffer.
                while ((read = fis.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
            }
            return formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("缺少 SHA-256 算法支持", e);
        }
    }

    private static String formatHex(byte[] hash) {
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Masking removes sign extension, so byte -1 prints as "ff" and not as a negative
            // number.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private void ensureDirs() {
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        File trustDir = trustFile.getParentFile();
        if (trustDir != null && !trustDir.exists()) {
            trustDir.mkdirs();
        }
    }

    /**
     * A missing or unreadable state file gives empty properties, so every lookup falls back to its
     * default: no trial, no next, acceptedMax equal to bundled.
     */
    private Properties loadProps() {
        Properties p = new Properties();
        if (trustFile.isFile()) {
            try (FileInputStream fis = new FileInputStream(trustFile)) {
                p.load(fis);
            } catch (IOException ignored) {
            }
        }
        return p;
    }

    /**
     * A failed write is ignored, so callers cannot tell from this method whether the state reached
     * disk.
     */
    private void saveProps(Properties p) {
        ensureDirs();
        try (FileOutputStream fos = new FileOutputStream(trustFile)) {
            p.store(fos, "Example OTA Trust State");
        } catch (IOException ignored) {
        }
    }

    private static void deleteQuietly(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Blank, padded or non-numeric text gives the default. Example: " 7 " gives 7, "x" gives def.
     */
    private static int parseInt(String s, int def) {
        if (s == null || s.isEmpty()) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Skips entries that are invalid or not positive. Example: "3,x,-1,5" gives {3,5}.
     */
    private static Set<Integer> parseSet(String s) {
        Set<Integer> set = new HashSet<>();
        if (s == null || s.trim().isEmpty()) {
            return set;
        }
        for (String part : s.split(",")) {
            int v = parseInt(part, 0);
            if (v > 0) {
                set.add(v);
            }
        }
        return set;
    }

    /**
     * Sorted ascending so the stored list is stable. Example: {12,5} gives "5,12".
     */
    private static String joinSet(Set<Integer> set) {
        return set.stream().sorted().map(String::valueOf).collect(Collectors.joining(","));
    }
}
