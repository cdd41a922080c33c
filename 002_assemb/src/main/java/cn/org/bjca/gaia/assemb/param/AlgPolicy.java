package cn.org.bjca.gaia.assemb.param;

/**
 * An algorithm name, for example SM3WithSM2 or SM4/CBC/PKCS5Padding, with the parameter it needs:
 * an IVParam, a GenKeyParam, a SymmCipherParam or an SM3Param.
 */
public class AlgPolicy {

	private String policyType;

	private Object param;

	public AlgPolicy(String policyType) {
		this.policyType = policyType;
	}

	public AlgPolicy(String policyType, Object param) {
		this.policyType = policyType;
		this.param = param;
	}

	public String getPolicyType() {
		return policyType;
	}

	public Object getParam() {
		return param;
	}

	public void setParam(Object param) {
		this.param = param;
	}
}
