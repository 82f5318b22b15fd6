/*
 * Stand-in for the device's Android Keystore, which the Robolectric device lacks: a security
 * provider named "AndroidKeyStore" whose KeyStore and AES KeyGenerator keep secret keys in memory
 * for this process, as ChaveBr uses them (load(null), containsAlias, getEntry, deleteEntry, and a
 * KeyGenerator initialised with a KeyGenParameterSpec whose alias and key size it honours). Unlike
 * the device, the keys it hands out are plain AES keys the JDK's own ciphers use. instalar() adds it
 * once, as the device would provide it.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class ChaveiroAndroid extends Provider {

    public static final String NOME = "AndroidKeyStore";

    /** The keys of this process, by alias. */
    private static final Map<String, SecretKey> chaves = new ConcurrentHashMap<>();
    private static final Map<String, Date> criadas = new ConcurrentHashMap<>();

    private ChaveiroAndroid() {
        super(NOME, "1.0", "Android Keystore stand-in (in memory)");
        putService(new Service(this, "KeyStore", NOME, Armazem.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parametro) {
                return new Armazem();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", Gerador.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parametro) {
                return new Gerador();
            }
        });
    }

    /**
     * Adds the provider once. A copy added from another class loader (another Robolectric
     * sandbox) is replaced, so KeyGenParameterSpec is always this loader's class.
     */
    public static synchronized void instalar() {
        Provider atual = Security.getProvider(NOME);
        if (atual != null && atual.getClass() == ChaveiroAndroid.class) return;
        if (atual != null) Security.removeProvider(NOME);
        Security.addProvider(new ChaveiroAndroid());
    }

    /** KeyStore "AndroidKeyStore": secret-key entries only, nothing to load or store. */
    public static final class Armazem extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream entrada, char[] senha) {
        }

        @Override
        public void engineStore(OutputStream saida, char[] senha) {
        }

        @Override
        public boolean engineContainsAlias(String apelido) {
            return chaves.containsKey(apelido);
        }

        @Override
        public Key engineGetKey(String apelido, char[] senha) {
            return chaves.get(apelido);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String apelido, KeyStore.ProtectionParameter protecao) {
            SecretKey chave = chaves.get(apelido);
            return chave == null ? null : new KeyStore.SecretKeyEntry(chave);
        }

        @Override
        public void engineDeleteEntry(String apelido) {
            chaves.remove(apelido);
            criadas.remove(apelido);
        }

        @Override
        public void engineSetKeyEntry(String apelido, Key chave, char[] senha, Certificate[] cadeia) {
            chaves.put(apelido, (SecretKey) chave);
            criadas.put(apelido, new Date());
        }

        @Override
        public void engineSetKeyEntry(String apelido, byte[] chave, Certificate[] cadeia) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String apelido, Certificate certificado) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(chaves.keySet());
        }

        @Override
        public int engineSize() {
            return chaves.size();
        }

        @Override
        public boolean engineIsKeyEntry(String apelido) {
            return chaves.containsKey(apelido);
        }

        @Override
        public boolean engineIsCertificateEntry(String apelido) {
            return false;
        }

        @Override
        public Certificate engineGetCertificate(String apelido) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String apelido) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificado) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String apelido) {
            return criadas.get(apelido);
        }
    }

    /** KeyGenerator "AES": the key goes into the store under the spec's alias. */
    public static final class Gerador extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom sorte = new SecureRandom();

        @Override
        protected void engineInit(AlgorithmParameterSpec parametros, SecureRandom aleatorio)
                throws InvalidAlgorithmParameterException {
            if (!(parametros instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) parametros;
            if (aleatorio != null) sorte = aleatorio;
        }

        @Override
        protected void engineInit(SecureRandom aleatorio) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(int tamanho, SecureRandom aleatorio) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialised");
            int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
            byte[] bytes = new byte[bits / 8];
            sorte.nextBytes(bytes);
            SecretKey chave = new SecretKeySpec(bytes, "AES");
            chaves.put(spec.getKeystoreAlias(), chave);
            criadas.put(spec.getKeystoreAlias(), new Date());
            return chave;
        }
    }
}
