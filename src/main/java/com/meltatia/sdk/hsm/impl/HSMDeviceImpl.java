/*
 * Wraps the native HSMInterface calls behind the SDK device interface for a hardware security
 * module: random bytes, RSA key pairs, certificates, CSRs, RSA encryption and a code derived with
 * a stored key. A single instance comes from getInstance, and open must succeed before other
 * operations, since each of those starts with checkNotOpened from AbstractDevice. Each operation
 * validates its arguments through ParameterUtils, calls the native method, and turns a negative
 * native result into a DeviceException, with -13 mapped to code -5 in most methods. Native output
 * lands in fixed-size buffers and is copied out, trimmed to the length the call returns.
 */
package com.meltatia.sdk.hsm.impl;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.meltatia.DeviceException;
import com.meltatia.hsm.HSMDevice;
import com.meltatia.jniinterface.HSMInterface;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.util.ByteConvertStringUtil;
import com.meltatia.sdk.util.Debug;
import com.meltatia.sdk.util.ErrorCode;
import com.meltatia.sdk.util.SystemUtil;
import com.unionpay.cloudpos.hsm.HSMDeviceForUnionpay;

import javax.security.auth.x500.X500Principal;

public class HSMDeviceImpl extends AbstractDevice implements HSMDeviceForUnionpay{
	private static final String TAG = HSMDeviceImpl.class.getSimpleName();
	public static final String APP_TAG="HSMDeviceImpl";
	/**
	 * Lazily created by getInstance without locking; being static, it is the one instance shared
	 * across the process.
	 */
	private static HSMDevice instance;
	
	protected HSMDeviceImpl() {

	}
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static HSMDevice getInstance() {
		if (instance == null) {
			instance = new HSMDeviceImpl();
		}
		return instance;
	}

	@Override
	public void open() throws DeviceException {
		// Delegates to open(int) with logical ID 0.
		open(0);
	}

	@Override
	public synchronized void close() throws DeviceException {
		Debug.debug("<<<<<hsm close");
		checkNotOpened();
		int result = HSMInterface.close();
		// The open flag is cleared before the native result is checked, so even a failed close
		// leaves this object marked closed.
		isOpened = false;
		Log.d(APP_TAG, "invoke close method , result = " + result);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("hsm close>>>>>");
	}

	@Override
	public void cancelRequest() throws DeviceException {
		checkNotOpened();
		// Cancelling is not supported: after the open check it always throws code -4.
		throw new DeviceException(-4);
	}
	
	@Override
	public void open(int logicalID) throws DeviceException {
		Debug.debug("<<<<<hsm open");
		checkOpened();
		checkDefaultID(logicalID);
		int result = HSMInterface.open();
		Log.d(APP_TAG, "invoke open method , result = " + result);
		if (result < 0) {
			// The native code is translated to a software error code; -13, or -200 when
			// SystemUtil.isModelWizarpos is true, becomes DeviceException(-5), and any other
			// failure throws with the raw native code in the message.
			int errorcode = ErrorCode.transfer2SoftWareErrorCode(result);
			boolean isWizarpos = SystemUtil.isModelWizarpos();
			if(errorcode == -13 || ( isWizarpos && errorcode == -200)){
				throw new DeviceException(-5);
			}
			throw new DeviceException("open error! Error code = " + result);
		}
		// Both fields are set only after a non-negative native result, so a failed open leaves the
		// state unchanged.
		isOpened = true;
		currentID = logicalID;
		Debug.debug("hsm open>>>>>");
	}

	@Override
	public boolean isTampered() throws DeviceException {
		Debug.debug("<<<<<hsm isTampered");
		checkNotOpened();
		int result = HSMInterface.isTampered();
		Log.d(APP_TAG, "invoke isTampered method , result = " + result);
		// Tamper state is read differently by model: on the two model names matched here any
		// nonzero result means tampered; elsewhere only values above 0x8000 do, so 0x8001 gives
		// true and 0x8000 gives false.
		String model = SystemUtil.getSystemModel();
		if (model.equals("WIZARPOS_1") 
				|| model.equals("WIZARPOS 1")) {
			Debug.debug("hsm isTampered>>>>>");
			return result != 0;
		}
		Debug.debug("hsm isTampered>>>>>");
		return result > 0x8000;
	}

	/**
	 * Returns the raw native tamper value without the model-specific reading that isTampered
	 * applies.
	 */
	public int getIsTampered() throws DeviceException {
		checkNotOpened();
		int result = HSMInterface.isTampered();
		Log.d(APP_TAG, "invoke isTampered method , result = " + result);
		return result;
	}

	@Override
	public byte[] generateRandom(int length) throws DeviceException {
		Debug.debug("<<<<<hsm generateRandom");
		checkNotOpened();
		// Lengths below 1 are rejected with code -7 before allocation, so a zero or negative
		// length never reaches the array creation.
		ParameterUtils.checkLengthByInt(length);
		byte bufRandom[] = new byte[length];
		int result = HSMInterface.getRandom(bufRandom, bufRandom.length);
		Log.d(APP_TAG, "invoke isTampered method , result = " + result);
		if (result < 0) {
			// Unlike most methods here, -13 is not mapped to -5; every negative result throws code
			// -6.
			throw new DeviceException(-6,
					"generateRandom error! Error code = " + result);
		}
		Debug.debug("hsm generateRandom>>>>>");
		return bufRandom;
	}

	
	@Override
	public void generateKeyPair(String alias ,int algorithm,int keySize) throws DeviceException {
		Debug.debug("<<<<<hsm generateKeyPair");
		checkNotOpened();
		ParameterUtils.checkAlgorithm(algorithm);
		ParameterUtils.checkAlgorithmKeySize(keySize);
		ParameterUtils.checkAlias(alias);
		// The native call always receives algorithm 1; checkAlgorithm already rejects any other
		// value, so this matches passing the argument. The key size must be 2048.
		int result = HSMInterface.generateKeyPair(alias, 1, keySize);
		Log.d(APP_TAG, "invoke generateKeyPair method , result = " + result);
		if (result < 0) {
			if(result == -13){
				throw new DeviceException(-5);
			}
			throw new DeviceException(-6,
					"generateKeyPair error! Error code = " + result);
		}
		Debug.debug("hsm generateKeyPair>>>>>");
	}

	@Override
	public boolean injectPublicKeyCertificate(String alias,
			String aliasPrivateKey, byte[] bufCert, int dataFormat)
			throws DeviceException {
		Debug.debug("<<<<<hsm injectPublicKeyCertificate");
		checkNotOpened();
		ParameterUtils.checkAlias(alias);
		ParameterUtils.checkAlias(aliasPrivateKey);
		ParameterUtils.checkBuff(bufCert);
		ParameterUtils.checkCertFormat(dataFormat);
		int result = HSMInterface.injectPublicKeyCertificate(alias,aliasPrivateKey ,
				bufCert, bufCert.length, dataFormat);
		Log.d(APP_TAG, "invoke injectPublicKeyCertificate method , result = " + result);
		if (result < 0) {
			// -13 is reported as code -5; any other negative result as -6 with the native code in
			// the message. The same mapping recurs in the certificate and key-pair methods below.
			if(result == -13){
				throw new DeviceException(-5);
			}
			throw new DeviceException(-6,
					"injectPublicKeyCertificate error! Error code = " + result);
		}
		Debug.debug("hsm injectPublicKeyCertificate>>>>>");
		// Success returns true; failure is reported only by exception, never by false.
		return true;
	}

	@Override
	public boolean injectRootCertificate(int certType, String alias,
			byte[] bufCert, int dataFormat) throws DeviceException {
		Debug.debug("<<<<<hsm injectRootCertificate");
		checkNotOpened();
		ParameterUtils.checkRootCertType(certType);
		ParameterUtils.checkAlias(alias);
		ParameterUtils.checkBuff(bufCert);
		ParameterUtils.checkCertFormat(dataFormat);
		// Root certificate types accepted are 1, 3 and 4, narrower than the 1 to 4 that
		// getCertificate allows; the format must be 0.
		int result = HSMInterface.injectRootCertificate(certType, alias,
				bufCert, bufCert.length, dataFormat);
		Log.d(APP_TAG, "invoke injectRootCertificate method , result = " + result);
		if (result < 0) {
			if(result == -13){
				throw new DeviceException(-5);
			}
			throw new DeviceException(-6,
					"injectRootCertificate error! Error code = " + result);
		}
		Debug.debug("hsm injectRootCertificate>>>>>");
		return true;
	}

	@Override
	public byte[] getCertificate(int certType, String alias, int dataFormat)
			throws DeviceException {
		Debug.debug("<<<<<hsm getCertificate");
		checkNotOpened();
		ParameterUtils.checkCertType(certType);
		ParameterUtils.checkAlias(alias);
		ParameterUtils.checkCertFormat(dataFormat);
		byte buf[] = new byte[8196];
		// A zero result counts as failure, and so does any negative one. The requested dataFormat
		// is validated and passed on. Only the first result bytes of the 8196-byte buffer are
		// returned.
		int result = HSMInterface.getCertificate(certType, alias, buf,
				buf.length, dataFormat);
		Log.d(APP_TAG, "invoke getCertificate method , result = " + result);
		if (result <= 0) {
			throw new DeviceException(-6,
					"getCertificate error! Error code = " + result);
		}
		byte[] tempBuf = new byte[result];
		System.arraycopy(buf, 0, tempBuf, 0, result);
		Debug.debug("hsm getCertificate>>>>>");
		return tempBuf;
	}

	@Override
	public boolean deleteCertificate(int certType, String alias)
			throws DeviceException {
		Debug.debug("<<<<<hsm deleteCertificate");
		checkNotOpened();
		ParameterUtils.checkCertType(certType);
		ParameterUtils.checkAlias(alias);
		int result = HSMInterface.deleteCertificate(certType, alias);
		Log.d(APP_TAG, "invoke getCertificate method , result = " + result);

		if (result < 0) {
			if(result == -13){
				throw new DeviceException(-5);
			}
			throw new DeviceException(-6,
					"deleteCertificate error! Error code = " + result);
		}
		Debug.debug("hsm deleteCertificate>>>>>");
		return true;
	}

	@Override
	public String[] queryCertificates(int certType) throws DeviceException {
		Debug.debug("<<<<<hsm queryCertificates");
		checkNotOpened();
		ParameterUtils.checkCertType(certType);
		// All labels together must fit in 256 bytes, the length passed to the native call.
		byte data[] = new byte[256];
		int result = HSMInterface.queryCertLabels(certType, data, data.length);
		Log.d(APP_TAG, "invoke queryCerts method , result = " + result);

		if (result < 0) {
			if(result == -13){
				throw new DeviceException(-5);
			}
			throw new DeviceException(-6,
					"deleteCertificate error! Error code = " + result);
		}
		// The native call returns the label text length in bytes. Labels are colon-separated, for
		// example "a:b" gives {"a","b"}. An empty list returns null, not an empty array.
		String tmp = new String(data, 0, result);
		if (tmp.equals("")) {
			return null;
		}

		String[] certLabels = tmp.split(":");
		Debug.debug("hsm queryCertificates>>>>>");
		return certLabels;

	}

	@Override
	public boolean deleteKeyPair(String aliasPrivateKey) throws DeviceException {
		Debug.debug("<<<<<hsm deleteKeyPair");
		checkNotOpened();
		ParameterUtils.checkAlias(aliasPrivateKey);
		// When SystemUtil.isLogoCUP is true, alias "pk2048" goes to deleteUnionPayPrivateKey
		// instead, and that path reports failure by returning false rather than throwing.
		if(SystemUtil.isLogoCUP() && aliasPrivateKey.equals("pk2048"))
		{
			int result = HSMInterface.deleteUnionPayPrivateKey();
			Log.d(APP_TAG, "invoke deleteUnionPayPrivateKey method , result = " + result);
			return result >= 0;
		}
		int result = HSMInterface.deleteKeyPair(aliasPrivateKey);
		Log.d(APP_TAG, "invoke deleteKeyPair method , result = " + result);
		if (result < 0) {
			if(result == -13){
				throw new DeviceException(-5);
			}
			throw new DeviceException(-6,
					"deleteCertificate error! Error code = " + result);
		}
		Debug.debug("hsm deleteKeyPair>>>>>");
		return true;
	}

	@Override
	public byte[] generateCSR(String aliasPrivateKey, X500Principal subject)
			throws DeviceException {
		Debug.debug("<<<<<hsm generateCSR");
		checkNotOpened();
		ParameterUtils.checkAlias(aliasPrivateKey);
		// The subject must contain a CN attribute; only its value is passed to the native call.
		String cn = ParameterUtils.checkX500PrincipalForCN(subject);
		// The CSR must fit in 8192 bytes; a result of 0 or less throws code -6, otherwise the
		// first result bytes are returned.
		byte[] bufResult = new byte[8192];
		int result = HSMInterface.generateCSR(aliasPrivateKey, cn, bufResult,
				bufResult.length);
		Log.d(APP_TAG, "invoke generateCSR method , result = " + result);

		if (result <= 0) {
			throw new DeviceException(-6,
					"deleteCertificate error! Error code = " + result);
		}
		byte tempData[] = new byte[result];
		System.arraycopy(bufResult, 0, tempData, 0, result);
		Debug.debug("hsm generateCSR>>>>>");
		return tempData;
	}

	@Override
	public byte[] encrypt(int algorithm, String aliasPrivateKey, byte[] bufPlain )
			throws DeviceException {
		Debug.debug("<<<<<hsm encrypt");
		checkNotOpened();
		ParameterUtils.checkAlias(aliasPrivateKey);
		ParameterUtils.checkAlgorithm(algorithm);
		ParameterUtils.checkBuff(bufPlain);
		// 256 bytes hold one RSA block for a 2048-bit key, the only size generateKeyPair accepts.
		// The algorithm argument is validated but not passed on.
		byte resultData[] = new byte[256];
		int result = HSMInterface.doRSAEncrypt(aliasPrivateKey, bufPlain,
				resultData, resultData.length);
		Log.d(APP_TAG, "invoke doRSAEncrypt method , result = " + result);
		if (result <= 0) {
			throw new DeviceException(-6,
					"encrypt error! Error code = " + result);
		}
		byte tempData[] = new byte[result];
		System.arraycopy(resultData, 0, tempData, 0, result);
		Debug.debug("hsm encrypt>>>>>");
		return tempData;
	}

	@Override
	public byte[] decrypt(int algorithm, String aliasPrivateKey,
			byte[] bufCipher) throws DeviceException {
		Debug.debug("<<<<<hsm decrypt");
		checkNotOpened();
		ParameterUtils.checkAlias(aliasPrivateKey);
		ParameterUtils.checkAlgorithm(algorithm);
		ParameterUtils.checkBuff(bufCipher);
		// A result of 0 counts as failure here too, so a decryption yielding no bytes throws code
		// -6.
		byte resultData[] = new byte[256];
		int result = HSMInterface.doRSADecrypt(aliasPrivateKey, bufCipher,
				resultData, resultData.length);
		Log.d(APP_TAG, "invoke doRSAEncrypt method , result = " + result);
		if (result <= 0) {
			throw new DeviceException(-6,
					"encrypt error! Error code = " + result);
		}
		byte tempData[] = new byte[result];
		System.arraycopy(resultData, 0, tempData, 0, result);
		Debug.debug("hsm decrypt>>>>>");
		return tempData;
	}

	@Override
	public long getFreeSpace() throws DeviceException {
		checkNotOpened();

		Log.e(APP_TAG,
				"Programmer no implement  this method . "
						+ "The programmer has been on the keyboard to write code. ");
		// Free space is never reported: after the open check it always throws code -2.
		throw new DeviceException(-2);
	}


	@Override
	public boolean injectPrivateKey(byte[] bufCert, int dataFormat)
			throws DeviceException {
		Debug.debug("<<<<<hsm injectPrivateKey");
		checkNotOpened();
		Log.d(APP_TAG, "invoke injectPrivateKey method dataFormat = " + dataFormat);
		// dataFormat must be 0 and bufCert non-null, though only the bytes and their length reach
		// the native call.
		ParameterUtils.checkCertFormat(dataFormat);
		ParameterUtils.checkBuff(bufCert);

		//CUP
		if(SystemUtil.isLogoCUP()){
			int result = HSMInterface.saveUnionPayPrivateKey(bufCert, bufCert.length);
			Log.e(APP_TAG, "invoke injectPrivateKey method finished:"+"result "+result); 

			return (result >= 0);
		}
		Log.e(APP_TAG, "invoke injectPrivateKey method failed: moudle not cup."); 
		Debug.debug("hsm injectPrivateKey>>>>>");
		return false;
	}

	/**
	 * Produces an 8-character uppercase hex code from uniqueCode and randomFactor with a key
	 * stored in the HSM. The key ID is looked up for this app's package, the input is zero-padded
	 * and XOR-folded into one 16-byte block, its hex text is split into two parts chained through
	 * calculateSM4, and the first 8 hex characters of the final block are returned. A missing key,
	 * missing driver method or failed encryption returns null instead of throwing.
	 */
	@Override
	public String getEncryptedUniqueCode(String uniqueCode,
			String randomFactor) throws DeviceException {
	    Debug.debug("<<<<<hsm getEncryptedUniqueCode");
	    // Stays 0 when the provider returns no row or the query throws; that failure is only
	    // logged and the method carries on with key ID 0.
	    int keyID = 0;
	    Cursor c = null;
        try {
            Uri uri = Uri.parse("content://com.com.meltatia.terminal.provider/query");
            ContentResolver cr = POSTerminalImpl.getAndoridContext().getContentResolver();
            String selection = "packageName=?";
            c = cr.query(uri, new String[] {"keyID"}, selection, new String[]{POSTerminalImpl.getAndoridContext().getPackageName()}, null);
            if (c!=null && c.moveToNext()) {
                keyID = c.getInt(0);
                Log.d(TAG, String.format("find keyID : %d", keyID));
            }
        }catch (Exception e) {
            Log.e(TAG, "find sn failed:"+e.getMessage());
        }finally {
            // The cursor is closed on every path, including when the query throws.
            if (c != null)
                c.close();
        }
        Log.d(TAG, "uniqueCode:"+uniqueCode);
        Log.d(TAG, "randomFactor:"+randomFactor);
        Log.d(TAG, "keyID:"+keyID);
	    // The open check runs after the provider lookup, so on an unopened device the query still
	    // runs before this check throws.
	    checkNotOpened();
	    //验证密钥是否存在
        try {
            // A driver without isKeyExist raises NoSuchMethodException, which is handled like a
            // missing key by returning null.
            boolean isKeyExist = HSMInterface.isKeyExist(keyID, 0);
            if (!isKeyExist) {
                Log.e(APP_TAG, "未注入银联统一密钥:"+keyID);
                return null;
            }
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "驱动不支持该操作.");
            e.printStackTrace();
            return null;
        }
        String snInfo = uniqueCode +randomFactor;
        byte[] sourceBuffer = snInfo.getBytes();
        // getBytes uses the platform default charset. Zero bytes pad the length to a multiple of
        // 16: 20 bytes give remainder 4, so 12 zeros are appended and the buffer becomes 32 bytes;
        // a length already a multiple of 16 is left as is.
        int remainder = sourceBuffer.length % 16;
        if (remainder!=0) {
            Log.d(TAG, "remainder : "+remainder);
            byte[] tmp = new byte[16-remainder];
            sourceBuffer = contactBuff(sourceBuffer, tmp);
        }
        Log.d(TAG, "source:"+ByteConvertStringUtil.bytesToHexString(sourceBuffer, true));
        byte resultBlock[] = new byte[16];
        // Each pass of the inner loop consumes one 16-byte block and XORs it into resultBlock, so
        // 32 bytes give block 1 XOR block 2; the index advances only inside the inner loop, which
        // the padding keeps within bounds.
        for (int j = 0; j < sourceBuffer.length; ) {
            for(int i=0; i<16; i++) {
                resultBlock[i] = (byte) (resultBlock[i] ^ sourceBuffer[j++]); 
            }
        }
        String hexDexStr = ByteConvertStringUtil.bytesToHexString(resultBlock, true);
        // The hex text is split after its 16th character, and calculateSM4 receives the prefix's
        // character bytes, not decoded bytes.
        String prefix = hexDexStr.substring(0, 16);
        String suffix = hexDexStr.substring(16);
        byte[] sm4Result = calculateSM4(prefix.getBytes(), keyID);
        if (sm4Result!=null) {
            byte[] suffixBuffer = suffix.getBytes();
            // The first encryption output is XORed with the first 16 character bytes of the
            // suffix, chaining the two parts before the second encryption.
            for(int i=0; i<16; i++) {
                resultBlock[i] = (byte) (sm4Result[i] ^ suffixBuffer[i]); 
            }
            // If this second encryption fails, null is returned, as when the first one fails.
            byte[] resultBuffer = calculateSM4(resultBlock, keyID);//16byte
            if (resultBuffer == null) {
                Debug.debug("hsm getEncryptedUniqueCode>>>>>");
                return null;
            }
            String resultStr = ByteConvertStringUtil.bytesToHexString(resultBuffer, true);
            Debug.debug("hsm getEncryptedUniqueCode>>>>>");
            // Only the first 8 characters of the hex result are kept, uppercased.
            return resultStr.substring(0, 8).toUpperCase();
        }else
        {
            Debug.debug("hsm getEncryptedUniqueCode>>>>>");
            return null;
        }
	}
	
	/**
	 * Calls native keyEncrypt with the given key ID and an empty output array; a positive result
	 * returns srcBuffer itself, while a zero or negative result, or a driver lacking keyEncrypt,
	 * returns null.
	 */
	private byte[] calculateSM4(byte[]srcBuffer, int keyID) {
        Debug.debug("<<<<<hsm calculateSM4");
        try {
            int result = HSMInterface.keyEncrypt(keyID, 0, 0, srcBuffer, new byte[0]);
            if (result>0) {
                Debug.debug("hsm calculateSM4>>>>>");
                return srcBuffer;
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Log.e(TAG, "calculateSM4 failed! reason : not found keyEncrypt method.");
        }
        Debug.debug("hsm calculateSM4>>>>> null");
        return null;
	}
	
    /**
     * Concatenates the arrays in argument order into a new array; null or no arguments give an
     * empty array.
     */
    private byte[] contactBuff(byte[]... arrs) {

        int tlength = 0;
        if(arrs == null || arrs.length <1) return new byte[0];
        
        for (byte[] arr : arrs) {
            tlength += arr.length;
        }

        byte[] result = new byte[tlength];
        int startPos = 0;
        for (byte[] arr : arrs) {
            System.arraycopy(arr, 0, result, startPos, arr.length);
            startPos += arr.length;
        }

        return result;
    }
    @Override
	public boolean resetSensorStatus() throws DeviceException
	{
		Debug.debug("<<<<<hsm resetSensorStatus");
		checkNotOpened();
		int result = HSMInterface.resetSensorStatus();
		Log.d(APP_TAG, "hsm resetSensorStatus"+ ",result = " + result);
		Debug.debug("hsm resetSensorStatus>>>>>");
		// Success is a boolean: any non-negative native result is true, and failure never throws.
		return result >= 0;
	}
}
