package cn.org.bjca.gaia.assemb.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Java side of the native SCF library. Devices and cryptographic objects are passed around as long
 * handles, and the javadocs describe 0 as the failure value for the calls that create them. Each
 * open or create call has a matching close or destroy call taking the same kind of handle.
 */
public class SCFJniHost {
	/**
	 * Set to true once the native library has been loaded. None of the code here sets it back to
	 * false, so the library is loaded at most once per JVM.
	 */
	static boolean init_finished_ = false;
	/**
	 * Created eagerly when the class is initialized, before any native library is loaded. This
	 * works because the constructor runs no native code. getInstance returns this object and never
	 * creates another.
	 */
	static SCFJniHost instance_ = new SCFJniHost();
	/**
	 * Number of holders of the instance. A getInstance that initializes SCF sets it to 1, each later
	 * getInstance adds 1, and each Release subtracts 1. SCF_Finalize runs when it reaches 0.
	 */
	static int refCount = 0;
	
	/**
	   * @return SCFJniHost 实例对象.
	   */
	public static synchronized SCFJniHost getInstance()
	{
		// While SCF is initialized and held, later calls skip loading and initialization and only
		// record one more holder. Every non-null result is expected to be matched by one call to Release.
		if(init_finished_ && refCount > 0)
		{
			refCount++;
			return instance_;
		}
		
		// When loading fails the flag stays false and null is returned, so the next call tries to
		// load the library again.
		init_finished_ = init_finished_ || loadSCFJniLibrary();
		
		if(!init_finished_) return null;
			
		// SCF_Initialize is native, so it must run only after the library has loaded. It runs for the
		// first holder, and again after the last holder released, not for later holders.
		if (instance_.SCF_Initialize())
		{
			// The count is set to 1 rather than incremented, because this is the first holder
			// after a successful initialization, and a failed one may have left it below 0.
			refCount = 1;
			return instance_;
		}
		else
		{
			Release();
			// Initialization failure is reported to the caller the same way as a load failure, as
			// null.
			return null;
		}
			
	}
	
	/**
   * 释放 SCFJniHost 实例对象，引用计数归零时结束SCF.
   * @return 始终返回true
   */
	public static synchronized boolean Release()
	{
		// Release is synchronized on the same monitor as getInstance, so the count cannot change
		// in the middle of either method.
		refCount--;
		
		// SCF_Finalize runs only when the count reaches exactly 0. Releases by earlier holders
		// only lower the count, so SCF stays active until the last holder releases.
		if (refCount == 0)
		{
			instance_.SCF_Finalize();
		}
		
		// The result does not depend on whether SCF_Finalize succeeded or on the count, so callers
		// cannot use it to detect anything.
		return true;
	}

	/**
	 * Private, so instance_ is the only object. Native methods are instance methods, so callers
	 * reach them through getInstance.
	 */
	private SCFJniHost()
	{
	}
	
	/**
   * 加载本地库
   * @return 加载成功返回true，加载失败返回false
   */
  private static synchronized boolean loadSCFJniLibrary()
  {
  	// Both streams start as null so the finally block can tell which of them were actually opened.
  	// When the library is loaded by name, neither stream is opened.
  	InputStream in = null;
  	FileOutputStream outputStream = null; 
  	
  	try{
  		// Looks for a copy of the library bundled on the classpath under /jni. When one is found
  		// it takes priority over any library installed on the system.
  		URL res = SCFJniHost.class.getResource("/jni/libSCFJni.so");
  		if (res == null){
  			// No bundled copy was found, so the library is looked up by name on java.library.path.
  			// On Linux the name SCFJni maps to the file libSCFJni.so.
  			System.loadLibrary("SCFJni");
  		}else{
  			in = res.openStream();
  			// System.load needs a real file on disk, and a library packed inside a jar cannot be
  			// loaded from there, so it is first copied out to a temporary file. createTempFile
  			// adds a unique part to the name (for example libSCFJni12345.so), so several JVMs on
  			// one host do not overwrite each other's copy.
  			File temporaryDso = File.createTempFile("libSCFJni", ".so");
  			// The temporary copy is removed only at a normal JVM exit. If the process is killed,
  			// the file stays in the temp directory.
  			temporaryDso.deleteOnExit();
  			
  			String soPath = temporaryDso.getAbsolutePath();
  			// Prints the temporary path to standard output, which shows which copy of the library
  			// the process loaded.
  			System.out.println("libSCFJni.so AbsolutePath(" + soPath + ")...");
  			
  			// The file already exists because createTempFile made it, and opening it here
  			// truncates it to 0 bytes before the copy.
  			outputStream = new FileOutputStream(temporaryDso); 
  			// Copy buffer of 1 KB. Its size affects only the number of read and write calls, not
  			// the result.
  			byte[] buf = new byte[1024]; 
  			int bytesRead = 0; 
  			// read returns -1 only at end of stream, and it may fill less than the whole buffer.
  			// Only bytesRead bytes are written each time, so a 2500-byte library is copied as
  			// 1024, 1024 and 452 bytes, with no stale buffer bytes at the end.
  			while ((bytesRead = in.read(buf)) != -1) { 
  				outputStream.write(buf, 0, bytesRead); 
  			} 
  			
  			// Loads the copy by absolute path. The native methods of this class can be called only
  			// after this returns, and calling one earlier throws UnsatisfiedLinkError.
  			System.load(soPath);
  		}
  		
  		// getInstance also stores the returned value in this flag. Both assignments write true on
  		// success, so they agree.
  		init_finished_ = true;
  		// Both branches reach this line only after the library has loaded without throwing.
  		return true;
  	}catch(Throwable e){
  		// Catching Throwable matters here because a failed System.load or System.loadLibrary
  		// throws UnsatisfiedLinkError, which is an Error, not an Exception. Catching it turns a
  		// missing or incompatible library into a false return instead of letting it escape from
  		// getInstance.
  		e.printStackTrace();
  		// Reported only as a stack trace on standard error. getInstance then returns null.
  		return false;
  	}finally{
  		// Runs whether the copy succeeded or threw, so the classpath stream and the temporary file
  		// stream are closed in both cases.
  		try {
				if(in != null)
					in.close();
				if(outputStream != null)
					outputStream.close();
			} catch (IOException e) {
				// A failure to close is only printed. The true or false result has already been
				// decided and is not changed.
				e.printStackTrace();
			} 	
  	}
  }
 
  /**
   * Private, and called only from getInstance, after the library has loaded and while the monitor
   * on this class is held.
   */
  private native boolean SCF_Initialize();

	/**
	 * Private, and called only from Release, on the last release, while the monitor on this class
	 * is held.
	 */
	private native boolean SCF_Finalize();

	/**
	 * 获取当前支持的SCF最大版本号.
	 * 
	 * @return [out] 版本号.
	 */
	public native String getSCFVersion();

	/**
	 * 设置SCF参数.
	 * 
	 * @param name   [in] 参数名.
	 * @param data   [in] 参数值(Base64编码).
	 * @return true-设置成功, false-设置失败.
	 */
	public native boolean setSCFParam(String name, String data);

	/**
	 * 打开设备，返回设备句柄.
	 * 
	 * @param type   [in] 设备类型, 1-KeyStore, 2-PKCS11, 3-TIMER.
	 * @return 0-打开设备失败, 非0-设备句柄.
	 */
	public native long openDevice(int type);

	/**
	 * 关闭设备.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @return true-关闭设备成功, false-关闭设备失败.
	 */
	public native boolean closeDevice(long hDevice);

	/**
	 * 生成随机数.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param randomLength   [in] 随机数长度.
	 * @return 0-生成随机数失败, 非0-随机数(Base64编码).
	 */
	public native byte[] generateRandom(long hDevice, int randomLength);

	/**
	 * 生成非对称密钥对.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param algorithm   [in] 非对称算法标识号(ECC-0x00012000, RSA-0x00010000, SM2-0x00022900, ED25519-0x00011B00 FAEPK-0x00020201).
	 * @param keyLength   [in] 密钥位长(ECC-256/384, RSA-1024/2048, SM2-256, ED25519-256,FAEPK-2048).
	 * @return 0-生成密钥对失败, 非0-非对称对象.
	 */
	public native long genKeyPair(long hDevice, int algorithm, int keyLength);

	/**
	 * 从公钥创建非对称对象.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param publicKeyBlob   [in] 公钥信息.
	 * @return 0-创建非对称对象失败, 非0-非对称对象.
	 */
	public native long createAsymObjectFromPubKey(long hDevice, byte[] publicKeyBlob);

	/**
	 * 从私钥创建非对称对象.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param privateKeyBlob   [in] 私钥信息.
	 * @return 0-创建非对称对象失败, 非0-非对称对象.
	 */
	public native long createAsymObjectFromPriKey(long hDevice, byte[] privateKeyBlob);

	/**
	 * 利用非对称密钥创建非对称对象.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param keyIndex   [in] 密钥索引(64-95).
	 * @param algorithm   [in] 密钥算法标识(参考ECC和RSA专用消息类型).
	 * @return 0-创建非对称对象失败, 非0-非对称对象.
	 */
	public native long createAsymObjectFromKeyIndex(long hDevice, int keyIndex, int algorithm);

	/**
	 * 导出公钥, 注：仅支持导出ED25519, FAEPK公钥.
	 * 
	 * @param hAsymObject   [in] 非对称对象句柄.
	 * @return 0-导出公钥失败, 非0-公钥信息.
	 */
	public native byte[] getPublicKey(long hAsymObject);

	/**
	 * 导出私钥, 注：设备侧创建非对称对象不支持导出私钥.
	 * 
	 * @param hAsymObject   [in] 非对称对象句柄.
	 * @return 0-导出私钥失败, 非0-私钥信息.
	 */
	public native byte[] getPrivateKey(long hAsymObject);

	/**
	 * 注：设备侧创建非对称对象不支持获取密钥索引.
	 * @param hAsymObject   [in] 非对称对象句柄.
	 * @return 密钥索引
	 */
	public native int getKeyIndex(long hAsymObject);

	/**
	 * 销毁非对称对象.
	 * 
	 * @param hAsymObject   [in] 非对称对象句柄.
	 * @return 销毁结果.
	 */
	public native boolean destroyAsymObject(long hAsymObject);

	/**
	 * 签名.
	 * 
	 * @param hAsymObject   [in] 非对称对象句柄.
	 * @param hashAlgorithm   [in] 哈希算法标识(1：MD5,2：SHA1,3：SHA224/NIST-P-224 curve,4：SHA256/NIST-P-256 curve,5：SHA384/NIST-P-384 curve,6：SHA512/NIST-P-521 curve,7：SHA3-224,8：SHA3-256,9：SHA3-384,10：SHA3-512,11：SM3，0x3000-0x3006：自定义).
	 * @param hash   [in] 摘要信息.
	 * @return 0-签名失败, 非0-签名数据.
	 */
	public native byte[] asymObjectSignHash(long hAsymObject, int hashAlgorithm, byte[] hash);

	/**
	 * 验证签名.
	 * 
	 * @param hAsymObject   [in] 非对称对象句柄.
	 * @param hashAlgorithm   [in] 哈希算法标识(1：MD5,2：SHA1,3：SHA224/NIST-P-224 curve,4：SHA256/NIST-P-256 curve,5：SHA384/NIST-P-384 curve,6：SHA512/NIST-P-521 curve,7：SHA3-224,8：SHA3-256,9：SHA3-384,10：SHA3-512,11：SM3，0x3000-0x3006：自定义).
	 * @param hash   [in] 摘要信息.
	 * @param signed   [in] 签名数据.
	 * @return 验签结果.
	 */
	public native boolean asymObjectVerifySignedHash(long hAsymObject, int hashAlgorithm, byte[] hash, byte[] signed);

	/**
	 * 公钥加密.
	 * 
	 * @param hAsymObject   [in] 非对称对象句柄.
	 * @param indata   [in] 待加密数据.
	 * @return 0-公钥加密失败, 非0-密文.
	 */
	public native byte[] publicKeyEncrypt(long hAsymObject, byte[] indata);

	/**
	 * 私钥解密.
	 * 
	 * @param hAsymObject   [in] 非对称对象句柄.
	 * @param cipher   [in] 密文.
	 * @return 0-私钥解密失败, 非0-明文.
	 */
	public native byte[] privateKeyDecrypt(long hAsymObject, byte[] cipher);

	/**
	 * 创建一个HMAC对象.
	 * 
	 * @param hDevice   [in] 设备句柄， 0x00000000为软件计算.
	 * @param hmacAlgorithm   [in] HMAC算法标识,  1：HmacMD5   2：HmacSHA1  3： HmacSHA224   4： HmacSHA256 5： HmacSHA384 6： HmacSHA512  7：HmacSHA3224 8：HmacSHA3256  9：HmacSHA3384 10：HmacSHA3512 11：HmacOCB 12：HmacSM3.
	 * @param mackey   [in] 密钥.
	 * @return 0-创建Hmac对象失败, 非0-Hmac对象句柄.
	 */
	public native long createHmacObject(long hDevice, int hmacAlgorithm, byte[] mackey);

	/**
	 * 销毁Hmac对象.
	 * 
	 * @param hHmacObject   [in] Hmac对象句柄.
	 * @return 销毁结果.
	 */
	public native boolean destroyHmacObject(long hHmacObject);

	/**
	 * 一次性计算Hmac.
	 * 
	 * @param hHmacObject   [in] Hmac对象句柄.
	 * @param indata   [in] 分组数据.
	 * @return 0-计算Hmac失败, 非0-Hmac数据.
	 */
	public native byte[] hmac(long hHmacObject, byte[] indata);

	/**
	 * 更新Hmac.
	 * 
	 * @param hHmacObject   [in] Hmac对象句柄.
	 * @param indata   [in] 分组数据.
	 * @return 更新结果.
	 */
	public native boolean hmacUpdate(long hHmacObject, byte[] indata);

	/**
	 * 完成Hmac.
	 * 
	 * @param hHmacObject   [in] Hmac对象句柄.
	 * @return 0-完成Hmac失败, 非0-Hmac数据.
	 */
	public native byte[] hmacFinal(long hHmacObject);

	/**
	 * 创建一个哈希对象.
	 * 
	 * @param hDevice   [in] 设备句柄， 0x00000000为软件计算.
	 * @param hashAlgorithm   [in] HASH算法标识， 1：MD5 2：SHA1 3：SHA224 4：SHA256 5：SHA384 6：SHA512 7：SHA3224 8：SHA3256 9：SHA3384 10：SHA3512 11：SM3 12：HashGM 0x3000-0x3006：自定义 0x8000-0x8006：FPGA算法.
	 * @param peerPublicKey   [in] 对方公钥.
	 * @param selfIdentity   [in] 本端身份信息.
	 * @return 0-创建哈希对象失败, 非0-哈希对象句柄.
	 */
	public native long createHashObject(long hDevice, int hashAlgorithm, byte[] peerPublicKey, byte[] selfIdentity);

	/**
	 * 销毁Hash对象.
	 * 
	 * @param hHashObject   [in] Hash对象句柄.
	 * @return 销毁结果.
	 */
	public native boolean destroyHashObject(long hHashObject);

	/**
	 * 一次性计算哈希.
	 * 
	 * @param hHashObject   [in] 哈希对象句柄.
	 * @param indata   [in] 分组数据.
	 * @return 0-计算哈希失败, 非0-哈希数据.
	 */
	public native byte[] hash(long hHashObject, byte[] indata);

	/**
	 * 更新哈希.
	 * 
	 * @param hHashObject   [in] 哈希对象句柄.
	 * @param indata   [in] 分组数据.
	 * @return 更新结果.
	 */
	public native boolean hashUpdate(long hHashObject, byte[] indata);

	/**
	 * 完成哈希.
	 * 
	 * @param hHashObject   [in] 哈希对象句柄.
	 * @return 0-完成哈希失败, 非0-哈希数据.
	 */
	public native byte[] hashFinal(long hHashObject);

	/**
	 * 从密钥创建对称对象.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param algorithm   [in] 对称算法标识(参考对称专用算法常量).
	 * @param paddingMode   [in] 补位方式标识(1：PKCS5/PKCS7, 2：CS3, 3：ISO10126, 4：ANSI X923, 5：NO PADDING).
	 * @param cipherMode   [in] 对称工作方式标识(1：MODE_CBC, 2：MODE_CFB, 3：MODE_CTR, 4：MODE_CTS, 5：MODE_ECB, 6：MODE_OFB, 7：MODE_GCM, 8：MODE_CCM, 9：MODE_OCB).
	 * @param symKey   [in] 对称密钥.
	 * @param initVector   [in] 初始向量.
	 * @return 0-创建对称对象失败, 非0-对称对象.
	 */
	public native long createSymObjectFromKey(long hDevice, int algorithm, int paddingMode, int cipherMode, byte[] symKey, byte[] initVector);

	/**
	 * 利用对称密钥创建对称对象.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param algorithm   [in] 对称算法标识(参考对称专用算法常量).
	 * @param paddingMode   [in] 补位方式标识(1：PKCS5/PKCS7, 2：CS3, 3：ISO10126, 4：ANSI X923, 5：NO PADDING).
	 * @param cipherMode   [in] 对称工作方式标识(1：MODE_CBC, 2：MODE_CFB, 3：MODE_CTR, 4：MODE_CTS, 5：MODE_ECB, 6：MODE_OFB, 7：MODE_GCM, 8：MODE_CCM, 9：MODE_OCB).
	 * @param keyIndex   [in] 密钥索引(0-47).
	 * @param initVector   [in] 初始向量.
	 * @return 0-创建对称对象失败, 非0-对称对象.
	 */
	public native long createSymObjectFromKeyIndex(long hDevice, int algorithm, int paddingMode, int cipherMode, int keyIndex, byte[] initVector);

	/**
	 * 销毁对称对象.
	 * 
	 * @param hSymObject   [in] 对称对象句柄.
	 * @return 销毁结果.
	 */
	public native boolean destroySymObject(long hSymObject);

	/**
	 * 对称加密.
	 * 
	 * @param hSymObject   [in] 对称对象句柄.
	 * @param indata   [in] 明文.
	 * @return 0-对称加密失败, 非0-密文.
	 */
	public native byte[] symEncrypt(long hSymObject, byte[] indata);

	/**
	 * 对称加密更新(用于分组加密).
	 * 
	 * @param hSymObject   [in] 对称对象句柄.
	 * @param indata   [in] 明文数据块.
	 * @return 0-更新对称加密失败, 非0-密文数据块.
	 */
	public native byte[] symEncryptUpdate(long hSymObject, byte[] indata);

	/**
	 * 对称加密结束(获取分组加密后密文的最后分组).
	 * 
	 * @param hSymObject   [in] 对称对象句柄.
	 * @return 密文的最后分组.
	 */
	public native byte[] symEncryptFinal(long hSymObject);

	/**
	 * 设置AEAD加密参数，比如：AEAD数据等.
	 * 
	 * @param hSymObject   [in] 对称对象句柄.
	 * @param tagLength   [in] 标签长度.
	 * @param nonce   [in] 随机数.
	 * @param nonceLen   [in] 随机数长度.
	 * @return 设置AEAD加密参数结果.
	 */
	public native boolean symSetEncryptAEADParameters(long hSymObject, int tagLength, byte[] nonce, int nonceLen);

	/**
	 * 设置AEAD解密参数，比如：AEAD数据等.
	 * 
	 * @param hSymObject   [in] 对称对象句柄.
	 * @param tagLength   [in] 标签长度.
	 * @param nonce   [in] 随机数.
	 * @param tag   [in] 加密随机标签.
	 * @return 设置AEAD解密参数结果.
	 */
	public native boolean symSetDecryptAEADParameters(long hSymObject, int tagLength, byte[] nonce, byte[] tag);

	/**
	 * 获取AEAD标签数据，用于加密结束过程调用.
	 * 
	 * @param hSymObject   [in] 对称对象句柄.
	 * @return 随机标签.
	 */
	public native byte[] symGetAEADTag(long hSymObject);

	/**
	 * 对称解密.
	 * 
	 * @param hSymObject   [in] 对称对象句柄.
	 * @param indata   [in] 密文.
	 * @return 0-对称解密失败, 非0-明文.
	 */
	public native byte[] symDecrypt(long hSymObject, byte[] indata);

	/**
	 * 对称解密更新(用于分组解密).
	 * 
	 * @param hSymObject   [in] 对称对象句柄.
	 * @param indata   [in] 密文数据块.
	 * @return 0-更新对称解密失败, 非0-明文数据块.
	 */
	public native byte[] symDecryptUpdate(long hSymObject, byte[] indata);

	/**
	 * 对称解密结束（有些模式存在对校验码的处理）.
	 * 
	 * @param hSymObject   [in] 对称对象句柄.
	 * @return 明文的最后分组.
	 */
	public native byte[] symDecryptFinal(long hSymObject);

	/**
	 * 获取KEY区密钥索引列表(0-47).
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @return 0-获取KEY区密钥索引列表失败, 非0-密钥索引列表[{索引:1,类型:1,长度:128},{索引:2,类型:1,长度:128},……].
	 */
	public native String getKeyMaxNumber(long hDevice);

	/**
	 * 获取非对称密钥列表(64-95).
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @return 0-获取非对称密钥列表失败, 非0-密钥索引列表[{索引:64,类型:4,长度:512},{索引:65,类型:5,长度:256},……].
	 */
	public native String enumAsymKeyInDevice(long hDevice);

	/**
	 * 获取对称密钥列表(0-47).
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @return 0-获取对称密钥列表失败, 非0-密钥索引列表[{索引:0,类型:1,长度:128},{索引:1,类型:1,长度:128},……].
	 */
	public native String enumSymKeyInDevice(long hDevice);

	/**
	 * 设备侧生成对称密钥.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param keyIndex   [in] 密钥索引(0-47).
	 * @param keyLength   [in] 密钥位长.
	 * @return 生成结果.
	 */
	public native boolean generateSymKeyInDevice(long hDevice, int keyIndex, int keyLength);

	/**
	 * 导入对称密钥.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param keyIndex   [in] 密钥索引(0-47).
	 * @param symmetricKey   [in] 对称密钥(Base64编码).
	 * @return 导入结果.
	 */
	public native boolean importSymKeyToDevice(long hDevice, int keyIndex, byte[] symmetricKey);

	/**
	 * 删除设备内对称密钥.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param keyIndex   [in] 密钥索引(0-47).
	 * @return 删除结果.
	 */
	public native boolean deleteSymKeyFromDevice(long hDevice, int keyIndex);

	/**
	 * 备份对称密钥.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param keyIndex   [in] 密钥索引(0-47).
	 * @param authCode   [in] 主密码.
	 * @return 备份数据.
	 */
	public native byte[] backupSymKeyFromDevice(long hDevice, int keyIndex, byte[] authCode);

	/**
	 * 恢复设备内对称密钥.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param keyIndex   [in] 密钥索引(0-47).
	 * @param keyData   [in] 密钥数据(Base64编码).
	 * @param authCode   [in] 主密码.
	 * @return 恢复结果.
	 */
	public native boolean restoreSymKeyToDevice(long hDevice, int keyIndex, byte[] keyData, byte[] authCode);

	/**
	 * 设备侧生成非对称密钥对.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param keyIndex   [in] 密钥索引.
	 * @param algorithm   [in] 非对称算法标识(ECC-0x00012000, RSA-0x00010000, SM2-0x00022900, ED25519-0x00011B00).
	 * @param keyBits   [in] 密钥位长(ECC-256/384, RSA-1024/2048, SM2-256, ED25519-256).
	 * @return 生成结果.
	 */
	public native boolean generateKeyPairInDevice(long hDevice, int keyIndex, int algorithm, int keyBits);

	/**
	 * 导入非对称密钥对.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param keyIndex   [in] 密钥索引.
	 * @param algorithm   [in] 非对称算法标识(ECC-0x00012000, RSA-0x00010000, SM2-0x00022900, ED25519-0x00011B00).
	 * @param publicKey   [in] 非对称公钥(Base64编码).
	 * @param privateKey   [in] 非对称私钥(Base64编码).
	 * @return 导入结果.
	 */
	public native boolean importKeyPairToDevice(long hDevice, int keyIndex, int algorithm, byte[] publicKey, byte[] privateKey);

	/**
	 * 删除设备内非对称密钥对.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param keyIndex   [in] 密钥索引.
	 * @param algorithm   [in] 非对称算法标识(ECC-0x00012000, RSA-0x00010000, SM2-0x00022900, ED25519-0x00011B00).
	 * @return 删除结果.
	 */
	public native boolean deleteKeyPairFromDevice(long hDevice, int keyIndex, int algorithm);

	/**
	 * 备份非对称密钥对.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param keyIndex   [in] 密钥索引.
	 * @param algorithm   [in] 非对称算法标识(ECC-0x00012000, RSA-0x00010000, SM2-0x00022900, ED25519-0x00011B00).
	 * @param authCode   [in] 主密码.
	 * @return 备份数据.
	 */
	public native byte[] backupKeypairFromDevice(long hDevice, int keyIndex, int algorithm, byte[] authCode);

	/**
	 * 恢复设备内非对称密钥对.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param keyIndex   [in] 密钥索引.
	 * @param keyData   [in] 密钥数据(Base64编码).
	 * @param authCode   [in] 主密码.
	 * @return 恢复结果.
	 */
	public native boolean restoreKeyPairToDevice(long hDevice, int keyIndex, byte[] keyData, byte[] authCode);

	/**
	 * 导出非对称公钥.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param keyIndex   [in] 密钥索引.
	 * @param algorithm   [in] 非对称算法标识(ECC-0x00012000, RSA-0x00010000, SM2-0x00022900, ED25519-0x00011B00).
	 * @param keyUsage   [in] 密钥用途.
	 * @return 非对称公钥.
	 */
	public native byte[] exportPubicKeyFromDevice(long hDevice, int keyIndex, int algorithm, int keyUsage);

	/**
	 * 备份设备内所有非对称密钥对.
	 * 
	 * @param hDevice [in] 设备句柄.
	 * @param authCode [in] 主密码.
	 * @return 备份数据.
	 */
	public native byte[] backupAllKeyFromDevice(long hDevice, byte[] authCode);

	/**
	 * 恢复设备内所有非对称密钥对.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param keyData   [in] 密钥数据(Base64编码).
	 * @param authCode   [in] 主密码.
	 * @return 恢复结果.
	 */
	public native boolean restoreAllKeyToDevice(long hDevice, byte[] keyData, byte[] authCode);

	/**
	 * 获取范围随机数.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param range   [in] 范围值.
	 * @return 0-获取随机数失败, 非0-随机数.
	 */
	public native byte[] generateRangeRandom(long hDevice, byte[] range);

	/**
	 * 大数模加.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param a   [in] 运算数a(32字节).
	 * @param b   [in] 运算数b(32字节).
	 * @param n   [in] 模n(32字节).
	 * @return 0-大数模加失败, 非0-运算结果(32字节).
	 */
	public native byte[] bigIntegerModAdd(long hDevice, byte[] a, byte[] b, byte[] n);

	/**
	 * 大数模减.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param a   [in] 运算数a(32字节).
	 * @param b   [in] 运算数b(32字节).
	 * @param n   [in] 模n(32字节).
	 * @return 0-大数模减失败, 非0-运算结果(32字节).
	 */
	public native byte[] bigIntegerModSub(long hDevice, byte[] a, byte[] b, byte[] n);

	/**
	 * 大数模乘.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param a   [in] 运算数a(32字节).
	 * @param b   [in] 运算数b(32字节).
	 * @param n   [in] 模n(32字节).
	 * @return 0-大数模乘失败, 非0-运算结果(32字节).
	 */
	public native byte[] bigIntegerModMul(long hDevice, byte[] a, byte[] b, byte[] n);

	/**
	 * 大数模幂.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param a   [in] 底数a(32字节).
	 * @param b   [in] 幂e(32字节).
	 * @param c   [in] 模n(32字节).
	 * @return 0-大数模幂失败, 非0-计算结果(32字节).
	 */
	public native byte[] bigIntegerModExp(long hDevice, byte[] a, byte[] b, byte[] c);

	/**
	 * 大数模逆.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param a   [in] 被求逆的数(32字节).
	 * @param b   [in] 模(32字节).
	 * @return 0-大数模逆失败, 非0-计算结果(32字节).
	 */
	public native byte[] bigIntegerModInverse(long hDevice, byte[] a, byte[] b);

	/**
	 * SM2椭圆曲线计算求公钥.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param privatekey   [in] 私钥(64字节).
	 * @param publickey   [in] 公钥(64字节).
	 * @return 0-公钥计算失败, 非0-计算结果公钥(64字节).
	 */
	public native byte[] SM2PointMul(long hDevice, byte[] privatekey, byte[] publickey);

	/**
	 * SM2椭圆曲线计算求加.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param point1   [in] 第一个公钥(64字节).
	 * @param point2   [in] 第二个公钥(64字节).
	 * @return 0-SM2椭圆曲线计算求加失败 非0-计算结果公钥(64字节).
	 */
	public native byte[] SM2PointAdd(long hDevice, byte[] point1, byte[] point2);

	/**
	 * SM2椭圆曲线计算求减.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param point1   [in] 第一个公钥(64字节).
	 * @param point2   [in] 第二个公钥(64字节).
	 * @return 0-SM2椭圆曲线计算求减失败, 非0-计算结果公钥(64字节).
	 */
	public native byte[] SM2PointSub(long hDevice, byte[] point1, byte[] point2);

	/**
	 * Sem服务端生成SM2密钥对.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param clientPublicKey   [in] 客户端公钥(64字节).
	 * @param SemPublicKeyOut   [out] Sem服务端公钥(64字节).
	 * @return 0-Sem服务端生成SM2密钥对失败, 非0-Sem服务端私钥(32字节)(SM2AlgorithmConstants.SEM2_SERVER_KEY_PRIVATE_KEY_WRAP_LEN || SemPublicKeyOut).
	 */
	public native byte[] SemServerGenerateSM2Key(long hDevice, byte[] clientPublicKey, byte[] SemPublicKeyOut);

	/**
	 * Sem服务端SM2签名.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param semIndex   [in] Sem服务端索引号.
	 * @param e   [in] 摘要HASH.
	 * @param r1r2   [in] 客户端生成随机数乘积信息(32字节).
	 * @param serverPrivateKeyCipher   [in] Sem服务端私钥密文(SM2AlgorithmConstants.SEM2_SERVER_KEY_PRIVATE_KEY_WRAP_LEN || Sem服务端公钥).
	 * @param clientPublicKey   [in] 客户端公钥(64字节).
	 * @return 0-Sem服务端生成SM2失败, 非0-sign_info.
	 */
	public native byte[] SemServerSM2SignFinal(long hDevice, byte[] e, byte[] r1r2, byte[] serverPrivateKeyCipher, byte[] clientPublicKey, byte[] semIndex);

	/**
	 * 根据算法标识和签名秘密，产生签名公钥.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param hashAlgorithm   [in] SM9算法标识, 1-SIGN, 2-ENCRYPT.
	 * @param signMasterSecret   [in] 签名主密钥.
	 * @return 0-签名公钥产生失败, 非0-签名公钥.
	 */
	public native byte[] sm9GetPublicKeyFromSecret(long hDevice, int hashAlgorithm, byte[] signMasterSecret);

	/**
	 * SM9算法根据主密钥生成用户私钥.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param hashAlgorithm   [in] SM9算法标识, 1-SIGN, 2-ENCRYPT.
	 * @param signMasterSecret   [in] 签名主密钥.
	 * @param sm9identity   [in] 用户SM9身份信息.
	 * @return 0-用户私钥生成失败, 非0-用户私钥.
	 */
	public native byte[] sm9GenerateUserKey(long hDevice, int hashAlgorithm, byte[] signMasterSecret, byte[] sm9identity);

	/**
	 * 根据SM9签名算法创建非对称对象.
	 * 
	 * @param hDevice [in] 设备句柄.
	 * @param algorithm  [in] SM9算法标识, 1-SIGN, 2-ENCRYPT.
	 * @return 0-非对称对象创建失败, 非0-非对称对象.
	 */
	public native long sm9createAsymObjectFromAlgorithm(long hDevice, int algorithm);

	/**
	 * 根据SM9私钥创建非对称对象.
	 * 
	 * @param hDevice [in] 设备句柄.
	 * @param algorithm  [in] SM9算法标识, 1-SIGN, 2-ENCRYPT.
	 * @param privateKey  [in] 用户私钥.
	 * @return 0-非对称对象创建失败, 非0-非对称对象.
	 */
	public native long sm9createAsymObjectFromPriKey(long hDevice, int algorithm, byte[] privateKey);

	/**
	 * 设置SM9主公钥，准备签名、验签或密钥交换等操作.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @param signPublicKey  [in] 用户签名公钥.
	 * @param identity  [in] 用户身份标识.
	 * @return 设置SM9主公钥结果.
	 */
	public native boolean sm9SetMasterPublicKey(long hSM9AsymObject, byte[] signPublicKey, byte[] identity);

	/**
	 * SM9签名.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @param hashAlgorithm  [in] 哈希算法标识.
	 * @param signature  [in] hash摘要信息.
	 * @return 签名完成后的签名结果.
	 */
	public native byte[] sm9SignData(long hSM9AsymObject, int hashAlgorithm, byte[] signature);

	/**
	 * SM9验证签名.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @param hashAlgorithm  [in] 哈希算法标识.
	 * @param indata   [in] 待验证的消息.
	 * @param signature  [in] 签名值.
	 * @return 验签结果.
	 */
	public native boolean sm9VerifySignData(long hSM9AsymObject, int hashAlgorithm, byte[] indata, byte[] signature);

	/**
	 * SM9签名初始化.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @param hashAlgorithm  [in] 哈希算法标识.
	 * @return 初始化结果.
	 */
	public native boolean sm9SignInit(long hSM9AsymObject, int hashAlgorithm);

	/**
	 * SM9签名更新(用于分组签名).
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @param indata   [in] 待签名数据块.
	 * @return 更新结果.
	 */
	public native boolean sm9SignUpdate(long hSM9AsymObject, byte[] indata);

	/**
	 * SM9签名结束(用于分组签名).
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @return 签名结果.
	 */
	public native byte[] sm9SignFinal(long hSM9AsymObject);

	/**
	 * SM9验签初始化.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @param hashAlgorithm  [in] 哈希算法标识.
	 * @return 初始化结果.
	 */
	public native boolean sm9VerifyInit(long hSM9AsymObject, int hashAlgorithm);

	/**
	 * SM9验签更新(用于分组签名).
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @param indata   [in] 待验证数据块.
	 * @return 更新结果.
	 */
	public native boolean sm9VerifyUpdate(long hSM9AsymObject, byte[] indata);

	/**
	 * SM9验签结束(用于分组签名).
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @param signature   [in] 签名值.
	 * @return 验签结果.
	 */
	public native boolean sm9VerifyFinal(long hSM9AsymObject, byte[] signature);

	/**
	 * SM9算法数字信封功能.
	 * 
	 * @param hSM9AsymObject   [in] 非对称对象句柄.
	 * @param algorithm  [in] SM9算法标识, 1-SIGN, 2-ENCRYPT.
	 * @param respectivePublickKey  [in] 身份标识.
	 * @param bits  [in] 密钥位长.
	 * @return 0-数字信封打包失败, 非0-非对称对象.
	 */
	public native long sm9WrapKey(long hSM9AsymObject, int algorithm, byte[] respectivePublickKey, int bits);

	/**
	 * 获取SM9私钥信息.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @return 私钥信息.
	 */
	public native byte[] sm9ObjectGetKey(long hSM9AsymObject);

	/**
	 * 获取SM9公钥信息.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @return 公钥信息.
	 */
	public native byte[] sm9ObjectGetWrapKey(long hSM9AsymObject);

	/**
	 * 销毁SM9算法对象.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @return 销毁结果.
	 */
	public native boolean sm9DestroyObject(long hSM9AsymObject);

	/**
	 * 根据SM9私钥解开传过来的key.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @param algorithm  [in] SM9算法标识, 1-SIGN, 2-ENCRYPT.
	 * @param key  [in] 密钥密文.
	 * @param keyBits  [in] 密钥位长.
	 * @return 0-数字信封解密失败, 非0-解密后的密钥.
	 */
	public native byte[] sm9UnWrapKey(long hSM9AsymObject, int algorithm, byte[] key, int keyBits);

	/**
	 * SM9算法流式异或加密.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @param algorithm  [in] SM9算法标识, 1-SIGN, 2-ENCRYPT.
	 * @param indata  [in] 待加密数据.
	 * @param identity  [in] 用户身份标识.
	 * @return 0-加密失败, 非0-加密密文.
	 */
	public native byte[] sm9EncryptXor(long hSM9AsymObject, int algorithm, byte[] indata, byte[] identity);

	/**
	 * SM9算法流式异或解密.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @param algorithm  [in] SM9算法标识, 1-SIGN, 2-ENCRYPT.
	 * @param cipher  [in] 待解密密文.
	 * @return 0-解密失败, 非0-解密明文.
	 */
	public native byte[] sm9DecryptXor(long hSM9AsymObject, int algorithm, byte[] cipher);

	/**
	 * SM9算法分组加密.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @param algorithm  [in] SM9算法标识, 1-SIGN, 2-ENCRYPT.
	 * @param off_len  [in] 偏移长度.
	 * @param indata  [in] 待加密数据.
	 * @param pub_key  [in] 公钥信息.
	 * @param identity  [in] 用户身份标识.
	 * @return 0-分组加密失败, 非0-分组加密密文.
	 */
	public native byte[] sm9EncryptBlk(long hSM9AsymObject, int algorithm, int off_len, byte[] indata, byte[] pub_key, byte[] identity);

	/**
	 * SM9根据私钥转换解密.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @param algorithm  [in] SM9算法标识, 1-SIGN, 2-ENCRYPT.
	 * @param off_len  [in] 偏移长度.
	 * @param cipher  [in] 待解密密文.
	 * @return 0-SM9分组解密失败, 非0-SM9分组解密明文.
	 */
	public native byte[] sm9DecryptBlk(long hSM9AsymObject, int algorithm, int off_len, byte[] cipher);

	/**
	 * 发起SM9密钥交换请求.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @param identity  [in] 用户身份标识.
	 * @param klen  [in] 交换密钥长度.
	 * @return 0-交换密钥请求失败, 非0-非对称对象.
	 */
	public native long sm9ExchangeKeyInitiatorRequest(long hSM9AsymObject, byte[] identity, int klen);

	/**
	 * 获取RA信息.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @return SM9-RA信息.
	 */
	public native byte[] sm9ObjectGetRA(long hSM9AsymObject);

	/**
	 * 获取SM9-SA信息.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @return SM9-SA信息.
	 */
	public native byte[] sm9ObjectGetSA(long hSM9AsymObject);

	/**
	 * 获取SKA密钥.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @return SM9-SKA信息.
	 */
	public native byte[] sm9ObjectGetSKA(long hSM9AsymObject);

	/**
	 * 获取RB随机数.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @return SM9-RB信息.
	 */
	public native byte[] sm9ObjectGetRB(long hSM9AsymObject);

	/**
	 * 获取SM9-SB信息.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @return SM9-SB信息.
	 */
	public native byte[] sm9ObjectGetSB(long hSM9AsymObject);

	/**
	 * 获取S2信息.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @return SM9-S2信息.
	 */
	public native byte[] sm9ObjectGetS2(long hSM9AsymObject);

	/**
	 * 获取SKB信息.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @return SM9-SKB信息.
	 */
	public native byte[] sm9ObjectGetSKB(long hSM9AsymObject);

	/**
	 * 密钥交换响应方.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @param algorithm  [in] SM9算法标识.
	 * @param RA  [in] RA信息.
	 * @param peerIdentity  [in] 密钥协商方对方的标识.
	 * @param klen  [in] 交换密钥长度.
	 * @return 0-密钥交换响应方生成密钥协商信息失败, 非0-非对称对象.
	 */
	public native long sm9ExchangeKeyResponder(long hSM9AsymObject, int algorithm, byte[] RA, byte[] peerIdentity, int klen);

	/**
	 * 密钥交换，作为密钥交换发起方第二步生成密钥.
	 * 
	 * @param hSM9AsymObject  [in] 非对称对象句柄.
	 * @param algorithm  [in] SM9算法标识.
	 * @param SB  [in] 响应方SB信息.
	 * @param RB  [in] 响应方RB信息.
	 * @param peerIdentity  [in] 响应方标识.
	 * @return 生成密钥结果.
	 */
	public native boolean sm9ExchangeKeyInitiatorComputeKey(long hSM9AsymObject, int algorithm, byte[] SB, byte[] RB, byte[] peerIdentity);

	/**
	 * SemV2客户端解析并验证加密后的私钥信息，并生成sign_info算法第一步.
	 * 
	 * @param signature  [in] 非对称对象句柄.
	 * @param clientRandom2  [in] 客户端随机数.
	 * @param clientPrivateWrap  [in] 客户端私钥密文，client_private_wrap.
	 * @return 0-SemV2客户端生成g1失败, 非0-客户端g1.
	 */
	public native byte[] SemV2ClientG1(long signature, byte[] clientRandom2, byte[] clientPrivateWrap);

	/**
	 * SemV2客户端解析并验证加密后的私钥信息，并生成sign_info算法第二步.
	 * 
	 * @param random2  [in] 非对称对象句柄.
	 * @return 0-SemV2客户端生成g2失败, 非0-客户端g2.
	 */
	public native byte[] SemV2ClientG2(long random2);

	/**
	 * SemV2客户端解析并验证加密后的私钥信息，并生成sign_info算法第三步.
	 * 
	 * @param clientRandom2  [in] 非对称对象句柄.
	 * @param clientPublicKey  [in] 客户端公钥.
	 * @param serverPublicKey   [in] Sem服务端公钥.
	 * @return 0-SemV2客户端生成g3失败, 非0-客户端g3.
	 */
	public native byte[] SemV2ClientG3(long clientRandom2, byte[] clientPublicKey, byte[] serverPublicKey);

	/**
	 * SemV2服务端生成g4.
	 * 
	 * @param signedData  [in] 非对称对象句柄.
	 * @param clientG2   [in] 客户端g2.
	 * @param serverG2 [in] 服务端g2.
	 * @param serverPublicKey   [in] Sem服务端公钥.
	 * @return 0-SemV2服务端生成g4失败, 非0-服务端g4.
	 */
	public native byte[] SemV2ServerG4(long signedData, byte[] clientG2, byte[] serverG2, byte[] serverPublicKey);

	/**
	 * SemV2客户端服务端2方计算最终签名状态第1步，客户端计算DC.
	 * 
	 * @param DCG4  [in] 非对称对象句柄.
	 * @param SignedHex [in] 签名hex.
	 * @param clientPublicKey   [in] 客户端公钥.
	 * @return 0-SemV2客户端计算DC未通过, 非0-签名hex.
	 */
	public native byte[] SemV2Client2CalcDCS(long DCG4, byte[] SignedHex, byte[] clientPublicKey);

	/**
	 * SemV2客户端服务端2方计算最终签名状态，服务端计算DS.
	 * 
	 * @param second_sign_data  [in] 非对称对象句柄.
	 * @param data [in] Sem服务端签名数据.
	 * @param wrapServerJ  [in] Base64解码后的Sem服务端 client_j_hex ，加密密钥.
	 * @return 0-SemV2服务端计算DS未通过, 非0-second_sign_data.
	 */
	public native byte[] SemV2Server2CalcDSS(long second_sign_data, byte[] data, byte[] wrapServerJ);

	/**
	 * 从公钥创建非对称对象.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param publicKeyBlob   [in] 公钥数据.
	 * @return 0-非对称对象创建失败, 非0-非对称对象.
	 */
	public native long createAsymObjectFromED25519PubKey(long hDevice, byte[] publicKeyBlob);

	/**
	 * 从私钥创建非对称对象.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param privateKeyBlob   [in] 私钥数据.
	 * @return 0-非对称对象创建失败, 非0-非对称对象.
	 */
	public native long createAsymObjectFromED25519PriKey(long hDevice, byte[] privateKeyBlob);

	/**
	 * ED25519签名数据.
	 * 
	 * @param hAsymObject [in] ED25519非对称对象.
	 * @param origin   [in] 待签名数据.
	 * @return 0-签名失败, 非0-签名值.
	 */
	public native byte[] asymObjectED25519SignData(long hAsymObject, byte[] origin);

	/**
	 * ED25519验证签名.
	 * 
	 * @param hAsymObject   [in] ED25519非对称对象.
	 * @param origin   [in] 待检验的消息.
	 * @param sign  [in] 签名值.
	 * @return 验签结果.
	 */
	public native boolean asymObjectED25519VerifySignedData(long hAsymObject, byte[] origin, byte[] sign);

	/**
	 * 对称保格式数原始型加密.
	 * 
	 * @param hSymObject   [in] 对称对象句柄.
	 * @param plain   [in] 原始明文数据.
	 * @param sbox   [in] S盒.
	 * @param radix  [in] radix.
	 * @return 0-保格式加密失败, 非0-加密密文.
	 */
	public native int[] symFPERawEncrypt(long hSymObject, int[] plain, byte[] sbox, int radix);

	/**
	 * 对称保格式数原始型解密.
	 * 
	 * @param hSymObject   [in] 对称对象句柄.
	 * @param cipher   [in] 原始密文数据.
	 * @param sbox   [in] S盒.
	 * @param radix  [in] radix.
	 * @return 0-保格式解密失败, 非0-解密明文.
	 */
	public native int[] symFPERawDecrypt(long hSymObject, int[] cipher, byte[] sbox, int radix);

	/**
	 * 对称保格式数据型加密.
	 * 
	 * @param hSymObject   [in] 对称对象句柄.
	 * @param plain   [in] 明文数据.
	 * @param sbox   [in] S盒.
	 * @param radix  [in] radix.
	 * @return 0-保格式加密失败, 非0-密文.
	 */
	public native String symFPEDataEncrypt(long hSymObject, String plain, byte[] sbox, int radix);

	/**
	 * 对称保格式数据型解密.
	 * 
	 * @param hSymObject   [in] 对称对象句柄.
	 * @param cipher   [in] 密文.
	 * @param sbox   [in] S盒.
	 * @param radix  [in] radix.
	 * @return 0-保格式解密失败, 非0-明文.
	 */
	public native String symFPEDataDecrypt(long hSymObject, String cipher, byte[] sbox, int radix);
	
	/**
	 * 生成密钥对.
	 * 
	 * @param hDevice   [in] 设备句柄.
	 * @param algorithm   [in] 非对称算法标识.
	 * @param bits   [in] 密钥位长.
	 * @param slotIndex   [in] 密钥索引.
	 * @return 0-生成密钥失败, 非0-非对称对象.
	 */
	public native long genCipherKeyPair(long hDevice, int algorithm, int bits, int slotIndex);

	/**
	 * 私钥签名hash.
	 * 
	 * @param hDevice   [in] 非对称对象句柄.
	 * @param keyIndex   [in] 哈希算法标识.
	 * @param identity  [in] 摘要HASH值.
	 * @param data   [in] 附加数据.
	 * @return 0-签名失败, 非0-签名值.
	 */
	public native byte[] cipherPrivateKeySignHash(long hDevice, int keyIndex, byte[] identity, byte[] data);

	/**
	 * 私钥解密.
	 * 
	 * @param hPlainPrivateKey  [in] 非对称对象句柄.
	 * @param indata   [in] 待解密数据.
	 * @param peerEphemPublicKey  [in] 临时公钥.
	 * @return 0-解密失败, 非0-解密值.
	 */
	public native byte[] cipherPrivateKeyDecrypt(long hPlainPrivateKey, byte[] indata, byte[] peerEphemPublicKey);
}
