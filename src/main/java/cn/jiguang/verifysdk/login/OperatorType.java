/*
 * Names the two operators for which LoginUiHelper can build a login screen and agreement text.
 */
package cn.jiguang.verifysdk.login;

public enum OperatorType {
    OPERATOR_CU, OPERATOR_CT;
}
