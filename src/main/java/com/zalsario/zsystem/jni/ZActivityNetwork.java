/*
 * Exports the certificate entries of the platform trust store as concatenated PEM text held in
 * memory. LoadCACerts opens the key store once and reuses it on later calls, then rebuilds the PEM
 * buffer from the certificate entries. GetCACertsPEM hands out a copy of that buffer.
 * ReleaseCACerts drops both, so the next load reopens the store file. Calls are meant to run in
 * that order: load, then read, then release.
 */
package com.zalsario.zsystem.jni;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class ZActivityNetwork
{
    private static String TAG                   = "Z-System network";
    public static String BEGIN_CERT_PEM         = "-----BEGIN CERTIFICATE-----";
    public static String END_CERT_PEM           = "-----END CERTIFICATE-----";
    public static String BEGIN_CERT_NPEMN       = "\n"+BEGIN_CERT_PEM+"\n";
    public static String END_CERT_NPEMNN        = "\n"+END_CERT_PEM+"\n\n";
    public static String END_CERT_PEMNN         = END_CERT_PEM+"\n\n";

    private KeyStore mKeyStore             = null;
    private ByteArrayOutputStream mCACertByteArrayStream = null;
    private byte[] mMyBytes                = null;

    public boolean LoadCACerts()
    {
        boolean result = false;
        try
        {
            if (mKeyStore == null)
            {
                mKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());

                String javaHome = System.getProperty("java.home");
                String path = javaHome+File.separator+"etc"+File.separator+"security"+File.separator+"cacerts.bks";
                // The javax.net.ssl.trustStore system property, when set, overrides the path built
                // from java.home.
                String trustStore = System.getProperty("javax.net.ssl.trustStore", path);
                Log.e(TAG, "LoadCACerts() : "+path);
                Log.e(TAG, "LoadCACerts() : "+trustStore);
                FileInputStream trustStoreFile = new FileInputStream(trustStore);

                // no password is used to open the system certificate store
                mKeyStore.load(trustStoreFile, null);
            }

            Enumeration<String> aliases = mKeyStore.aliases();
            int numTrustedCAs = 0;

            // A new buffer is created on each call that finds aliases, so a reload replaces
            // earlier output rather than appending to it.
            if (aliases.hasMoreElements())
            {
                // we got at least one alias, so create the stream for storing certificates
                mCACertByteArrayStream = new ByteArrayOutputStream(256*1024);
            }

            String alias = null;

            byte[] myBeginCert = BEGIN_CERT_NPEMN.getBytes();
            byte[] myEndCertnn = END_CERT_NPEMNN.getBytes();
            byte[] myEndCertn  = END_CERT_PEMNN.getBytes();

            while(aliases.hasMoreElements())
            {
                alias = aliases.nextElement();
                // Only trusted-certificate entries are exported; key entries are skipped.
                if (mKeyStore.isCertificateEntry(alias))
                {
                    X509Certificate cert = (X509Certificate)mKeyStore.getCertificate(alias);
                    byte[] encodedCert = cert.getEncoded();

                    // write out the begin part
                    mCACertByteArrayStream.write(myBeginCert, 0, myBeginCert.length);

                    // base64 encode the X.509 certificate
                    byte[] b64EncodedCert = Base64.encode(encodedCert, Base64.DEFAULT);

                    // write out the base64 string
                    mCACertByteArrayStream.write(b64EncodedCert, 0, b64EncodedCert.length);

                    // The end marker starts with a newline only when the Base64 text lacks a
                    // trailing one. Each block therefore reads: begin line, Base64 lines, end
                    // line, then one blank line.
                    if (b64EncodedCert[b64EncodedCert.length - 1] == '\n')
                        mCACertByteArrayStream.write(myEndCertn, 0, myEndCertn.length);
                    else
                        mCACertByteArrayStream.write(myEndCertnn, 0, myEndCertnn.length);

                    numTrustedCAs++;
                }
            }

            Log.e(TAG, "LoadCACerts() count: "+Integer.toString(numTrustedCAs)+" size : "+mCACertByteArrayStream.size());
            // True even when no alias was a certificate entry; in that case the buffer stays empty
            // and GetCACertsPEM returns null.
            result = true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "LoadCACerts() exception: "+e.toString());
        }

        return result;
    }

    /**
     * Returns null when nothing was loaded, after release, or when the buffer is empty; otherwise
     * it returns a fresh copy that the caller may keep.
     */
    public byte[] GetCACertsPEM()
    {
        byte[] bytesResult = null;

        if (mCACertByteArrayStream != null && mCACertByteArrayStream.size() > 0)
            bytesResult = mCACertByteArrayStream.toByteArray();

        return bytesResult;
    }

    public void ReleaseCACerts()
    {
        try
        {
            mKeyStore = null;
            mCACertByteArrayStream.close();
            mCACertByteArrayStream = null;
        }
        catch (Exception e)
        {
            Log.e(TAG, "ReleaseCACerts() exception: "+e.toString());
        }
    }
}
