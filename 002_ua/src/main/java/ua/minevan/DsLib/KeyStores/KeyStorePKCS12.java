package ua.minevan.DsLib.KeyStores;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.DsInvalidOperationException;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.Ddec;

/**
 *	KeyStore, реализованое на PKCS#12
 *	Хранище из одного или нескольких слотов, в каждом из которых находится ключ
 *	с сертификатом и цепочкой сертификатов (или без них)
 */
public class KeyStorePKCS12 extends KeyStore
{
    // Алгоритмы
    private CryptoAlgorithmFactory algs;
    // Слоты с ключами
    private PfxSlot[] slots = new PfxSlot[0];

    /**
     *	(Пере)создание пустого хранилища с заданной алгоритмической базой
     */
    public KeyStorePKCS12(CryptoAlgorithmFactory algs)
    {
        this.algs = algs;

        // The constructor declares no checked exception, so the checked exception from creating an
        // empty slot is wrapped unchecked; a null payload is not expected to throw it.
        try { addSlot(null, "default"); } catch (DsDataCorruptedException exc) { throw new RuntimeException(exc); }
    }

    /**
     *	Создание хранилища на основе PKCS#12 структуры
     *  @param algs - алгоритмическая база
     *	@param pfxData - байты PKCS#12 или null для создания только одного слота по умолчанию
     *	@exception DsDataCorruptedException
     */
    public KeyStorePKCS12(byte[] pfxData, CryptoAlgorithmFactory algs) throws DsDataCorruptedException
    {
        this.algs = algs;

        addSlot(pfxData, "default");
    }

    /**
     *	Создание хранилища на основе одного или нескольких файлов
     *  @param algs - алгоритмическая база
     *	@param pathMask - один или несколько файлов *.p12
     */
    public KeyStorePKCS12(String pathMask, CryptoAlgorithmFactory algs) throws IOException, DsException
    {
    	this.algs = algs;
    	
    	// Определяем, шаблон перед нами или имя одного файла
    	boolean wild = pathMask.indexOf('*') >= 0 || pathMask.indexOf('?') >= 0;
    	// Получаем список файлов
    	File[] files = new File[]{new File(pathMask)};
    	if (wild) {
    		String path = files[0].getParent();
    		if (path == null) path = ".";
    		// A pattern is matched only against the name part of the path; a mask with no parent
    		// directory is resolved against the current directory. listFiles returns null if the
    		// directory cannot be read, and the loop below would then fail.
    		files = new File(path).listFiles(new MsWinFilter(files[0].getName()));
    	} else {
    		// A plain name must exist, so a mistyped path fails at once instead of quietly
    		// yielding a store with no slots.
    		if (!files[0].exists()) throw new FileNotFoundException(pathMask);
    	}
        // Читаем *.p12 файлы
    	for (int i = 0; i < files.length; i++) {
    		// Directories that match the mask are skipped; every other match is read as a PKCS#12
    		// file.
    		if (files[i].isDirectory()) continue;
            final FileInputStream fi = new FileInputStream(files[i]);
            // The length is cast to int, so the whole file is read in one read call; the check
            // below rejects a partial read.
            byte[] pfxData = new byte[(int)files[i].length()];
            fi.read(pfxData);
            fi.close();

            // The file must hold exactly one DER element with no trailing bytes; a truncated or
            // padded file is rejected before parsing.
            if (pfxData.length != Ddec.DerGetTotalSize(pfxData))
                throw new DsDataCorruptedException();

            String label = files[i].getName();
            int x = label.lastIndexOf('.');
            // The slot description is the file name without its last extension, e.g.
            // "user.key.p12" gives "user.key". A leading dot (x == 0) keeps the whole name.
            if (x > 0) label = label.substring(0, x);

            addSlot(pfxData, label);
    	}
    }

    // Проверка валидности номера слота
    private void ensureSlot(int slotid) {
        if (slotid < 0 || slotid >= slots.length)
            throw new IllegalArgumentException();
    }

    /**
     * Унификация параметров при генерации ключа на основе его SPKI
     */
    protected KeyGenerationParam extractKeyGenerationParams(String keyAlgorithmOid, byte[] spki) {
        // RSA: длина ключа в битах по размеру модуля
        if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1")) {
            // For RSA the key size is taken from the length of the modulus element, rounded down
            // to a multiple of 4 bytes, then converted to bits. This drops a leading sign byte,
            // e.g. 257 bytes -> 256 -> 2048 bits.
            byte keyIdBits[] = Ddec.TryGetElementBuf(spki, "SsGSI");
            int keyBitLen = keyIdBits.length & ~0x03;
            keyBitLen *= 8;
            return new KeyGenerationParam(keyBitLen, null);
        }
        // Остальные алгоритмы: параметры алгоритма из SPKI
        byte algParam[] = Ddec.TryGetElementBuf(spki, "SSdx");
        // A zero length means the size follows from the algorithm parameters copied from the
        // template SPKI.
        return new KeyGenerationParam(0, algParam);
    }

    /**
     *	Добавление расжатого и декодированного слота к хранилищу
     *	@param pfxData - байты PKCS#12 или null для создания пустого слота
     *  @param description - описание слота
     *	@return идентификатор нового слота
     */
    public int addSlot(byte[] pfxData, String description) throws DsDataCorruptedException
    {
        // Slot ids are array indexes and are only ever appended, so earlier ids stay valid.
        final int newSlotId = slots.length;
        // Кеширование слота
        PfxSlot newSlot = new PfxSlot(pfxData, description, algs);
        // Расширяем массив слотов
        PfxSlot[] ss = new PfxSlot[slots.length + 1];
        System.arraycopy(slots, 0, ss, 0, slots.length);
        slots = ss;
        // Инициализируем слот
        slots[newSlotId] = newSlot;
        // Возвращаем новый слот
        return newSlotId;
    }

    /**
     *	Сериализация слота в PKCS#12
     *	@param slotid - идентификатор слота
     *	@return SEQUENCE содержащий сериализированный PKCS#12
     */
    public byte[] getEncoded(int slotid) throws DsInvalidOperationException, DsAlgorithmException
    {
        ensureSlot(slotid);
        return slots[slotid].getEncoded();
    }

    /**
     *	Инстанцирование ключа
     */
    protected PrivateKey makeKey(int slot, int keyItem) throws KeyStoreException
    {
        // A negative index is the "not found" result of the keyBy* lookups and becomes a not-found
        // error here.
        if (keyItem < 0) throw new KeyStoreNotFoundException();
        byte[] keyInfo = slots[slot].bags[keyItem].data;
        // Null key data means the bag is still encrypted, so the slot must be logged in first.
        if (null == keyInfo) throw new KeyStoreLoginRequiredException();
        PrivateKey skey = algs.getSignerAlg(keyInfo, null, -1, null);
        if (null == skey) throw new KeyStoreException("Key loading error", new DsAlgorithmException());
        return skey;
    }

    /**
     *	Вход в слот
     */
    @Override
    public void login(int slotid, String passwd) throws KeyStoreException
    {
        ensureSlot(slotid);
        try {
            if (!slots[slotid].login(passwd)) throw new KeyStoreInvalidPasswordException();
        } catch (DsAlgorithmException exc) { throw new KeyStoreException("", exc); }
    }

    /**
     *	Выход из слота
     */
    @Override
    public void logout(int slotid) throws KeyStoreException
    {
        ensureSlot(slotid);
        try {
            slots[slotid].logout();
        } catch (DsAlgorithmException exc) { throw new KeyStoreException("", exc); }
    }

    /**
     *	Проверка признака входа в слот
     *	@return true - вход выполнен, false - не выполнен или требуется выполнить повторно
     */
    @Override
    public boolean isLoggedIn(int slotid) throws KeyStoreException
    {
        ensureSlot(slotid);
        return slots[slotid].isLoggedIn();
    }

    /**
     *	Смена пароля
     */
    @Override
    public void changePassword(int slotid, String oldPasswd, String newPasswd) throws KeyStoreException
    {
        ensureSlot(slotid);
        try {
            if (!slots[slotid].changePassword(oldPasswd, newPasswd)) throw new KeyStoreInvalidPasswordException();
        } catch (DsAlgorithmException exc) { throw new KeyStoreException("", exc); }
    }

    /**
     *	Поиск слота по описанию
     *  @param slotDescription - описание или null
     *	Если описание пустое или null, то будет выбран первый слот
     *  Если первый символ описания - '@', то поиск ведется по вхождению в описание
     */
    @Override
    public int findSlot(String slotDescription) throws KeyStoreException
    {
        // Проверка предикатов
        if (null == slotDescription || 0 == slotDescription.length()) {
            // With an empty description the first slot is chosen; with no slots it falls through
            // to not-found.
            if (0 < slots.length) return 0;
        } else {
            for (int i = 0; i < slots.length; i++) {
                // A leading '@' means a case-insensitive prefix match on the rest of the text;
                // otherwise the whole description must match, ignoring case. "@" alone matches the
                // first slot.
                if (slotDescription.charAt(0) == '@') {
                    if (slots[i].description.toLowerCase().startsWith(slotDescription.substring(1).toLowerCase()))
                        return i;
                } else {
                    if (slots[i].description.toLowerCase().equals(slotDescription.toLowerCase()))
                        return i;
                }
            }
        }
        // Слот не найден
        throw new KeyStoreNotFoundException();
    }

    /**
     *	Поиск слота по сертификату
     */
    @Override
    public int findSlot(Certificate cert) throws KeyStoreException
    {
        // The subject key identifier is tried first across all slots; only if no slot matches is
        // the public key info compared.
        byte[] ski = cert.getSubjectKeyIdentifier();
        if (null != ski) {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i].keyByKeyIdentifier(ski) >= 0) return i;
            }
        }

        byte[] pubInfo = cert.getPublicKeyInfo();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].keyByPublic(pubInfo) >= 0) return i;
        }

        // Слот не найден
        throw new KeyStoreNotFoundException();
    }

    /**
     *	Поиск слота по идентификатору ключа
     */
    @Override
    public int findSlot(byte[] keyId) throws KeyStoreException
    {
        // A leading 0x04 byte (DER OCTET STRING) marks a key identifier; any other encoding is
        // treated as an issuer+serial cert id. An empty array throws here.
        if (keyId[0] == 0x04) {
            // Key identifier
            byte[] kid = Ddec.TryGetElementBuf(keyId, "Q");
            if (null != kid) {
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i].keyByKeyIdentifier(kid) >= 0) return i;
                }
            }
        } else {
            // CERT_ID (issuer + serial)
            for (int i = 0; i < slots.length; i++) {
                if (slots[i].keyByCertId(keyId) >= 0) return i;
            }
        }

        // Слот не найден
        throw new KeyStoreNotFoundException();
    }

    // Перечисление слотов: возвращаются все слоты хранилища, параметр не используется
    @Override
    public int[] enumSlots(boolean inserted) throws KeyStoreException {
    	int[] slots = new int[this.slots.length];
    	for (int i = 0; i < slots.length; i++) slots[i] = i;
    	return slots;
    }

    /**
     *	Получение списка имен ключей в слоте
     */
    @Override
    public String[] enumLabels(int slotid) throws KeyStoreException
    {
        ensureSlot(slotid);
        ArrayList plabels = new ArrayList();
        for (int i = 0; i < slots[slotid].bags.length; i++)
        {
            final PfxBag bag = slots[slotid].bags[i];
            // Only bags of type 1 and 2 are listed as keys; other bag types, such as certificates,
            // are skipped.
            if (bag.type != 1 && bag.type != 2) continue;
            plabels.add(slots[slotid].getBagLabel(i));
        }
        String[] labels = (String[])plabels.toArray(new String[plabels.size()]);
        return labels;
    }

    /**
     *	Установка РЕД-свойства слота
     *	@return false если свойство не поддерживается
     */
    @Override
    public boolean setSlotProperty(int slotid, String name, String value)
    {
        ensureSlot(slotid);
        return slots[slotid].setSlotProperty(name, value);
    }

    /**
     *	Получение информации о слоте
     */
    @Override
    public SlotInfo getSlotInfo(int slotid) throws KeyStoreException
    {
        ensureSlot(slotid);

        final SlotInfo slotInfo = new SlotInfo();
        slotInfo.description = slots[slotid].description;
        slotInfo.label = "";
        slotInfo.serial = "";
        slotInfo.flags = 65;
        // Slots loaded with data get extra flags beyond the base set.
        if (!slots[slotid].empty) slotInfo.flags |= 0x4080;
        slotInfo.minPasswordLength = 6;
        slotInfo.maxPasswordLength = 64;
        slotInfo.hardware = false;
        slotInfo.pinpad = false;

        return slotInfo;
    }

    /**
     *	Получение закрытого ключа в подготовленом для использования виде
     *	@param slot - слот (не следует путать со слотом PKCS11 - это лишь внутренее разбиение)
     *	@param certificate - сертификат с информацией об открытом ключе закрытого ключа
     *	@return Интерфейс для выполнения операций с закрытым ключом
     */
    @Override
    public PrivateKey getPrivateKey(int slot, Certificate certificate) throws KeyStoreException
    {
        ensureSlot(slot);

    	int idKey = -1;
    	
        byte[] ski = certificate.getSubjectKeyIdentifier();
        if (null != ski) idKey = slots[slot].keyByKeyIdentifier(ski);
        if (idKey < 0) {
        	byte[] pkInfo = certificate.getPublicKeyInfo();
        	idKey = slots[slot].keyByPublic(pkInfo);
        }
        
        return makeKey(slot, idKey);
    }

    /**
     *	Получение закрытого ключа в подготовленом для использования виде
     *	@param slot - слот (не следует путать со слотом PKCS11 - это лишь внутренее разбиение)
     *	@param keyId - часть SubjectPublicKeyInfo (key identifier) или issuer+serial (cert identifier)
     *	@return Интерфейс для выполнения операций с закрытым ключом
     */
    @Override
    public PrivateKey getPrivateKey(int slot, byte[] keyId) throws KeyStoreException
    {
        ensureSlot(slot);

        int idKey = -1;
        if (keyId[0] == 0x04) {
            // Key identifier
            byte[] kid = Ddec.TryGetElementBuf(keyId, "Q");
            if (null != kid) idKey = slots[slot].keyByKeyIdentifier(kid);
        } else {
            // CERT_ID (issuer + serial)
            idKey = slots[slot].keyByCertId(keyId);
        }

        return makeKey(slot, idKey);
    }

    /**
     *	Получение закрытого ключа по имени ключа в слоте
     *	@param slot - слот (не следует путать со слотом PKCS11 - это лишь внутренее разбиение)
     *	@param label - имя ключа в слоте (инвентаризационный номер и т.п.)
     *	@return Интерфейс для выполнения операций с закрытым ключом
     */
    @Override
    public PrivateKey getPrivateKey(int slot, String label) throws KeyStoreException
    {
        ensureSlot(slot);
        return makeKey(slot, slots[slot].keyByLabel(label));
    }

    /**
     * 	Импорт ключа в хранилище
     */
    public void importPrivateKey(int slot, String label, boolean encryptable, PrivateKey key) throws KeyStoreException
    {
        ensureSlot(slot);

        if (!slots[slot].isLoggedIn()) throw new KeyStoreLoginRequiredException();

        byte[] ski;
        try {
        	final byte[] pubInfo = key.getPublicKeyInfo();
        	// The key identifier stored with the key is the digest of the key's SPKI element, as
        	// computed by the key's own digest.
        	key.digestUpdate(Ddec.TryGetElementBuf(pubInfo, "SsG"));
        	ski = key.digestGet();
        } catch (DsException exc) { throw new KeyStoreException("", exc); }
        int keyBag;
        try {
        	// The bag must exist before attributes can be attached, so insertion comes first.
        	keyBag = slots[slot].insertBag(key.getEncoded(), 2, null);
        } catch (DsException exc) { throw new KeyStoreException("", exc); }
        // The attribute with ASN.1 tag 4 (OCTET STRING) links the key to certificates by key
        // identifier.
        slots[slot].setBagAttribute(keyBag, "1.2.840.113549.1.9.21", 4, ski);
        // Если задано описание, то записываем его как friendlyName ключа
        if (null != label && label.length() > 0) {
            // The label is stored as a BMPString (tag 30) in big-endian UTF-16, as that attribute
            // type requires.
            slots[slot].setBagAttribute(keyBag, "1.2.840.113549.1.9.20", 30, ArrayUtil.AsBigEndianUnicode(label));
        }
    }

    /**
     *	Генерация нового ключа и помещение его в хранилище
     *	@param slot - слот (не следует путать со слотом PKCS11 - это лишь внутренее разбиение)
     *	@param label - имя ключа в слоте (инвентаризационный номер и т.п.)
     *  @param encryptable - true - для шифрования, false - для подписи
     *	@param keyAlgOid - OID алгоритма ключа
     *	@param keyLength - длина ключа
     *	@param algParams - параметры алгоритма или null
     *	@return Интерфейс для выполнения операций с закрытым ключом
     */
    @Override
    public PrivateKey generatePrivateKey(int slot, String label, boolean encryptable, String keyAlgOid, int keyLength, byte[] algParams)
            throws KeyStoreException
    {
        ensureSlot(slot);
        final PrivateKey skey = algs.getSignerAlg(null, keyAlgOid, keyLength, algParams);
        if (null == skey) throw new KeyStoreException("Key generation error", new DsAlgorithmException());
        importPrivateKey(slot, label, encryptable, skey);
        return skey;
    }

    /**
     *	Генерация ключа со всеми ключевыми параметрами на основе сертификата-образца
     *	@param slot - слот (не следует путать со слотом PKCS11 - это лишь внутренее разбиение)
     *	@param label - имя ключа в слоте (инвентаризационный номер и т.п.)
     *  @param template - образцовый сертификат (ключевые параметры, алгоритм и т.п.)
     */
    @Override
    public PrivateKey generatePrivateKeyByTemplate(int slot, String label, Certificate template) throws KeyStoreException
    {
    	// Bits in mask 0x38 of the template key usage make the new key encryptable; the same mask
    	// is used when filtering certificates.
    	boolean encriptable = (template.getKu() & 0x38) != 0;
        String keyAlgorithmOid = template.getPublicKeyAlgOid();
        KeyGenerationParam kgp = extractKeyGenerationParams(keyAlgorithmOid, template.getPublicKeyInfo());
    	return generatePrivateKey(slot, label, encriptable, keyAlgorithmOid, kgp.keyLength, kgp.algParam);
    }

    /**
     *	Удаление ключа ключа
     *	@param slot - слот (не следует путать со слотом PKCS11 - это лишь внутренее разбиение)
     *	@param skey - закрытый ключ
     */
    @Override
    public void deleteKeyEntry(int slot, PrivateKey skey) throws KeyStoreException
    {
        ensureSlot(slot);
        if (!slots[slot].isLoggedIn()) throw new KeyStoreLoginRequiredException();
        int idx;
        byte[] pkInfo;
        try {
        	pkInfo = skey.getPublicKeyInfo();
        	idx = slots[slot].keyByPkcs8(skey.getEncoded());
        } catch (DsException exc) { throw new KeyStoreException("", exc); }
        // A stored key may not compare equal by encoding, so the public key is used as a fallback
        // match.
        if (idx < 0) idx = slots[slot].keyByPublic(pkInfo);
        if (idx < 0) throw new KeyStoreNotFoundException();
        slots[slot].removeBag(idx);
        // The certificate for the deleted key is also removed, if the slot has one.
        if ((idx = slots[slot].certByPublic(pkInfo)) >= 0) slots[slot].removeBag(idx);
    }

    /**
     *	Получение списка сертификатов
     *	@param filter - ограничить удовлетворяющими данным параметрам сертификатами (есть ли закрытый ключ для сертификата)
     */
    @Override
    public Certificate[] getCertificates(int slot, boolean filter, int keyUsage, String alg) throws KeyStoreException
    {
        // A negative slot means all slots, so only the upper bound is checked here.
        if (slot >= slots.length) throw new IllegalArgumentException();
        ArrayList pcerts = new ArrayList();
        for (int p12_slot = 0; p12_slot < slots.length; p12_slot++) {
            if (slot >= 0 && slot != p12_slot) continue; //< Только требуемый слот
            for (int i = 0; i < slots[p12_slot].bags.length; i++) {
                final PfxBag bag = slots[p12_slot].bags[i];
                if (bag.type != 3) continue;
                Certificate cert;
                try {
                    cert = new Certificate(bag.data);
                } catch (CertificateException exc) { continue; /* Несертификат в пакете сертификат...*/ }
                final byte ku = cert.getKu();
                // Each requested keyUsage bit needs at least one matching bit in the certificate
                // key usage; the requested bits are combined with AND.
                if ((keyUsage & 1) != 0 && (ku & 0xc0) == 0) continue;
                if ((keyUsage & 4) != 0 && (ku & 6) == 0) continue;
                if ((keyUsage & 2) != 0 && (ku & 0x38) == 0) continue;
                // Matching the algorithm by prefix lets a shorter OID pick out a family of
                // algorithms.
                if (null != alg && !cert.getPublicKeyAlgOid().startsWith(alg)) continue;
                if (filter) {
                    int idKey = -1;
                    
                    byte[] ski = cert.getSubjectKeyIdentifier();
                    if (null != ski) idKey = slots[p12_slot].keyByKeyIdentifier(ski);
                    if (idKey < 0) {
                        byte[] pkInfo = cert.getPublicKeyInfo();
                        idKey = slots[p12_slot].keyByPublic(pkInfo);
                    }
                    
                    if (idKey < 0) continue;
                }
                pcerts.add(cert);
            }
        }
        final Certificate[] certificates = (Certificate[])pcerts.toArray(new Certificate[pcerts.size()]);
        return certificates;
    }

    /**
     *	Получение цепочки сертификатов для сертификата
     */
    @Override
    public Certificate[] getCertificateChain(Certificate cert) throws KeyStoreException
    {
        // A self-signed certificate gives an empty chain, and the certificate itself is never
        // included.
        if (cert.isSelfSigned()) return new Certificate[0];

        final ArrayList pcychain = new ArrayList();
        boolean parentFound;
        do {
            parentFound = false;
            for (int p12_slot = 0; p12_slot < slots.length; p12_slot++) {
                for (int i = 0; i < slots[p12_slot].bags.length; i++) {
                    final PfxBag bag = slots[p12_slot].bags[i];
                    if (bag.type != 3) continue;
                    Certificate parent;
                    try {
                        parent = new Certificate(bag.data);
                        // Bags that fail to parse are skipped instead of aborting the whole chain.
                        if (!parent.isSignerOf(cert)) continue; //< Не родитель
                    } catch (CertificateException exc) { continue; /* Несертификат в пакете сертификат...*/ }

                    // Переходим на уровень выше
                    cert = parent;
                    pcychain.add(cert);
                    parentFound = true;
                    break;
                }
                if (parentFound) break;
            }
        } while (parentFound && !cert.isSelfSigned() && 16 > pcychain.size());

        final Certificate[] cychain = (Certificate[])pcychain.toArray(new Certificate[pcychain.size()]);
        return cychain;
    }

    /**
     *	Установка сертификата
     *	@param cert - новый сертификат или null для удаления сертификата
     *	Ключ должен существовать в слоте!
     */
    @Override
    public void setCertificate(int slot, PrivateKey skey, Certificate cert) throws KeyStoreException {
        ensureSlot(slot);

        if (!slots[slot].isLoggedIn()) throw new KeyStoreLoginRequiredException();

        // Удаляем старый сертификат
        byte[] pkInfo;
        try {
            // With a null cert, the old certificate is found through the key's public key and is
            // only removed.
            pkInfo = (cert != null) ? cert.getPublicKeyInfo() : skey.getPublicKeyInfo();
        } catch (DsException exc) { throw new KeyStoreException("", exc); }
        
        int idx = slots[slot].certByPublic(pkInfo);
        if (idx >= 0) slots[slot].removeBag(idx);

        // Устанавливаем новый сертификат
        if (null != cert) {
            int idk;
			try {
				idk = slots[slot].keyByPkcs8(skey.getEncoded());
			} catch (DsException exc) {
				throw new KeyStoreException("", exc);
			}
            // The key must already be in the slot; the old certificate has been removed by this
            // point even if this throws.
            if (idk < 0) throw new KeyStoreNotFoundException();
            slots[slot].insertBag(cert.getEncoded(), 3, null);
            byte[] ski = cert.getSubjectKeyIdentifier();
            if (null != ski) {
                // The key gets the certificate's identifier, so lookups by SKI find the key.
                slots[slot].setBagAttribute(idk, "1.2.840.113549.1.9.21", 4, ski);
            }
        }
    }

    @Override
    public void setCertificateChain(int slot, PrivateKey skey, Certificate[] certChain) throws KeyStoreException {
        Certificate cert = null;
        if (null != certChain && certChain.length > 0)
            cert = certChain[0];
        // Login and slot checks happen in setCertificate, before the rest of the chain is
        // inserted.
        setCertificate(slot, skey, cert);
        if (null != certChain) {
            for (int i = 1; i < certChain.length; i++) {
                // Index 0 is the end-entity certificate, handled above; the others are added as
                // plain certificate bags without removing older ones.
                slots[slot].insertBag(certChain[i].getEncoded(), 3, null);
            }
        }
    }

    /**
     * Класс, фильтрующий имена файлов по правилам Microsoft Windows
     *
     */
    static class MsWinFilter implements FilenameFilter 
    {
    	String mask;
    	
    	public MsWinFilter (String mask) {
    		// "*.*" becomes "*", so files with no extension also match, as in the Windows rule.
    		if (mask.endsWith("*.*")) mask = mask.substring(0, mask.length() - 2);
    		this.mask = mask.toLowerCase(); //< сравнение без учёта регистра
    	}
    	
        public boolean accept(File dir, String filename)
		{
			// Получаем имя файла в нижнем регистре
	    	filename = filename.toLowerCase();
	    	
	    	int maskpos = 0;
	    	int masklen = mask.length();
	    	int namepos = 0;
	    	int namelen = filename.length();
	    	while (true) {
	    		// Zero marks the end of mask or name, so both ends run out together only on a full
	    		// match.
	    		char mc = maskpos < masklen ? mask.charAt(maskpos++) : 0;
	    		char nc = namepos < namelen ? filename.charAt(namepos++) : 0;
	    		
	    		if (mc == 0 && nc == 0) break;
	    		
	    		// Шаг по * и ? в маске
	    		if (mc == '*') {
	    			// Если * последний символ маски, то OK
	    			if (maskpos != masklen) {
		    			// A '*' jumps to the last place the next mask character occurs in the
		    			// name, with no backtracking. For example "a*b" fits "axxb", because the
		    			// last 'b' is used.
		    			int s = filename.lastIndexOf(mask.charAt(maskpos));
		    			// A character found before the current position means the rest of the mask
		    			// cannot fit.
		    			if (s < namepos - 1) return false;
		    			namepos = s;
	    			} else break;
	    			continue;
	    		} else
		    	// Проверка на одиночное совпадение    		
		    	if (mc != nc && mc != '?') return false;
	    	}
        	// Получили совпадение
	    	return true;
		}
    }

    /**
     * Key size or algorithm parameters taken from a template certificate; only one of them is set.
     */
    protected static class KeyGenerationParam {
        public int keyLength;
        public byte[] algParam;

        public KeyGenerationParam(int keyLength, byte[] algParam) {
            this.keyLength = keyLength;
            this.algParam = algParam;
        }
    }

}
