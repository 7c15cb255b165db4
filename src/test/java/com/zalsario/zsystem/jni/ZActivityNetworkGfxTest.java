/*
 * Checks two helpers that work apart from the activity's input. ZActivityNetwork reads the trust
 * store named by the javax.net.ssl.trustStore property and hands back its certificates as one PEM
 * bundle. ZPlatformActivityGFX brings up EGL on the surface of a launched activity. The trust
 * store tests write a JKS file from a PEM resource and point the property at it, and
 * clearTrustStore unsets the property after each test. The EGL tests call eglInitialize before
 * eglSwapBuffers, and eglTerminate ends each session.
 */
package com.zalsario.zsystem.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;

@RunWith(RobolectricTestRunner.class)
public class ZActivityNetworkGfxTest
{
    /**
     * Asks for an OpenGL ES 2 renderable config; the attribute list ends with EGL_NONE, as EGL
     * requires.
     */
    private static final int[] ES2_SPEC = { EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_NONE };

    @After
    public void clearTrustStore()
    {
        // Leaves no trust store path behind, because the property is process-wide and would steer
        // later tests.
        System.clearProperty("javax.net.ssl.trustStore");
    }

    private static List<Certificate> parse(byte[] pem) throws Exception
    {
        // Parses every certificate in the byte stream into a list.
        return new ArrayList<Certificate>(CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(pem)));
    }

    /** A JKS trust store with the given certificates, and a key entry that the bundle must skip. */
    private static File trustStore(List<Certificate> certificates) throws Exception
    {
        // load(null, null) creates an empty store; the certificates go in under the aliases ca0,
        // ca1 and so on.
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        for (int i = 0; i < certificates.size(); i++)
        {
            store.setCertificateEntry("ca" + i, certificates.get(i));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // The key entry reuses the first certificate as its chain, so the bundle test can show
        // that key entries are not exported.
        store.setKeyEntry("key", generator.generateKeyPair().getPrivate(), "secret".toCharArray(), new Certificate[] { certificates.get(0) });
        // The temp file is removed at exit, so repeated runs do not pile up stores.
        File file = File.createTempFile("cacerts", ".jks");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        store.store(out, "secret".toCharArray());
        out.close();
        return file;
    }

    @Test
    public void caCertificatesBecomeOnePemBundle() throws Exception
    {
        // The resource holds two CA certificates. The bundle must contain exactly two, so the key
        // entry's certificate is not counted.
        List<Certificate> certificates = parse(getClass().getResourceAsStream("/test-ca.pem").readAllBytes());
        System.setProperty("javax.net.ssl.trustStore", trustStore(certificates).getPath());

        ZActivityNetwork network = new ZActivityNetwork();
        assertTrue(network.LoadCACerts());
        String bundle = new String(network.GetCACertsPEM(), "US-ASCII");
        assertEquals(2, bundle.split("-----BEGIN CERTIFICATE-----", -1).length - 1);
        assertEquals(2, bundle.split("\n-----END CERTIFICATE-----\n\n", -1).length - 1);
        // Each certificate is written as a newline, the BEGIN line, the body, and an END line
        // followed by a blank line; the result must parse back to the same certificates.
        assertTrue(bundle.startsWith("\n-----BEGIN CERTIFICATE-----\n"));
        List<Certificate> parsed = parse(network.GetCACertsPEM());
        assertEquals(2, parsed.size());
        assertTrue(parsed.containsAll(certificates));

        // After release the bundle is gone. Loading again rereads the property, so a store holding
        // only the second certificate yields only that one.
        network.ReleaseCACerts();
        assertNull(network.GetCACertsPEM());
        System.setProperty("javax.net.ssl.trustStore", trustStore(certificates.subList(1, 2)).getPath());
        assertTrue(network.LoadCACerts());
        assertArrayEquals(new Certificate[] { certificates.get(1) }, parse(network.GetCACertsPEM()).toArray());
    }

    @Test
    public void missingTrustStoreGivesNoBundle()
    {
        // A path that does not exist makes LoadCACerts return false and leaves no bundle.
        System.setProperty("javax.net.ssl.trustStore", "/nonexistent/cacerts");
        ZActivityNetwork network = new ZActivityNetwork();
        assertFalse(network.LoadCACerts());
        assertNull(network.GetCACertsPEM());
    }

    private static Object nativeWindow()
    {
        // Launches an activity and returns the holder of its SurfaceView, which is the window
        // object that eglInitialize takes.
        return ZActivityLauncher.surfaceView(ZActivityLauncher.launch()).getHolder();
    }

    @Test
    public void eglBringsUpAnEs2ContextAndSwaps()
    {
        ZPlatformActivityGFX gfx = new ZPlatformActivityGFX();
        // eglInitialize fills desc. The test reads its first four entries as 8 each, and entries
        // 10 and 16 as 32 and 4.
        int[] desc = new int[20];
        assertTrue(gfx.eglInitialize(nativeWindow(), ES2_SPEC, 1, desc));
        assertArrayEquals(new int[] { 8, 8, 8, 8 }, new int[] { desc[0], desc[1], desc[2], desc[3] });
        assertEquals(32, desc[10]);
        assertEquals(4, desc[16]);
        // Swapping works only while EGL is initialized, and eglTerminate still returns true when
        // it is called again after a termination.
        assertTrue(gfx.eglSwapBuffers());
        assertTrue(gfx.eglTerminate());
        assertFalse(gfx.eglSwapBuffers());
        assertTrue(gfx.eglTerminate());
    }

    @Test
    public void eglConfigFollowsTheAccessModeOrFails()
    {
        Object window = nativeWindow();
        int[] desc = new int[20];
        // Access modes 1 and 2 give 4 in desc[16], while modes 0 and 3 give 1. Each mode gets a
        // fresh instance, which is terminated before the next.
        for (int mode : new int[] { 2, 0, 3 })
        {
            ZPlatformActivityGFX gfx = new ZPlatformActivityGFX();
            assertTrue(gfx.eglInitialize(window, ES2_SPEC, mode, desc));
            assertEquals(mode == 2 ? 4 : 1, desc[16]);
            gfx.eglTerminate();
        }
        ZPlatformActivityGFX gfx = new ZPlatformActivityGFX();
        // A 32-bit depth request in mode 1 and an 8-bit alpha request in mode 0 are both expected
        // to fail.
        assertFalse(gfx.eglInitialize(window, new int[] { EGL10.EGL_DEPTH_SIZE, 32, EGL10.EGL_NONE }, 1, desc));
        assertFalse(gfx.eglInitialize(window, new int[] { EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_NONE }, 0, desc));
    }
}
