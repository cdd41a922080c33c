/*
 * Enumerates the cryptographic provider choices; each constant is built from a short name string,
 * which getName returns, and a Chinese description.
 */
package cn.org.bjca.gaia.assemb.enums;

public enum ProviderEnum {


  BJCA_JE_PROVIDER("BJCAJE", "JAVA软实现"),

  BJCA_SO_PROVIDER("BJCASO", "C软实现"),

  SANSEC_CARD_PROVIDER("SANSEC_CARD", "三未信安-密码卡"),

  FISHMAN_CARD_PROVIDER("FISHMAN_CARD", "渔翁密码卡"),

  BJCA_CARD_PROVIDER("BJCA_CARD", "北京CA密码卡");

  private String name;


  private ProviderEnum(String name, String desc) {
    this.name = name;
  }

  public String getName() {
    return name;
  }


}
