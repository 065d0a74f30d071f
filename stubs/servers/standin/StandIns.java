/*
 * Stand-in launcher (not part of the app): starts every stand-in server on 127.0.0.1 once per JVM and points the
 * app's settings (Java system properties) at them. The tests and the app's start command both call startAll();
 * main() starts them alone and prints their addresses.
 */
package standin;

import java.io.IOException;

public final class StandIns {
    private static boolean started;
    /** The servers that tests drive or watch directly. */
    public static PushServer push;
    public static CameraStandin camera;
    public static SignInServer signIn;

    private StandIns() {
    }

    public static synchronized void startAll() throws IOException {
        if (started) {
            return;
        }
        camera = CameraStandin.start();
        System.setProperty("standin.camera.address", camera.url("").replace("rtsp://", "").replace("/", ""));
        String platform = VideoPlatformServer.start();
        System.setProperty("ehome.api.baseUrl", platform + VideoPlatformServer.WCMS_PATH);
        System.setProperty("ehome.openid.url", platform + VideoPlatformServer.OPEN_ID_PATH);
        System.setProperty("ehome.version.url", VersionHostServer.start() + "/apps/latest/APP_ID_PLACEHOLDER");
        RecordingHostServer.start();
        push = PushServer.start();
        System.setProperty("cn21push.baseUrl", push.baseUrl());
        System.setProperty("ehome.push.appId", "10001");
        signIn = SignInServer.start(0);
        System.setProperty("ctaccount.server", signIn.url());
        started = true;
    }

    public static void main(String[] args) throws Exception {
        startAll();
        for (String key : new String[]{"standin.camera.address", "ehome.api.baseUrl", "ehome.openid.url",
                "ehome.version.url", "cn21push.baseUrl", "ehome.push.appId", "ctaccount.server"}) {
            System.out.println(key + "=" + System.getProperty(key));
        }
        Thread.currentThread().join();
    }
}
