/*
 * A Runnable that, once run by whatever executor receives it, passes one token and carrier, plus
 * the owning forwarder's phone number and session, to the SDK's realVerifyNumber.
 */
package cn.jiguang.verifysdk.api;

class AsyncTokenRequest implements Runnable {

    final String token;
    final String carrier;
    final TokenResultForwarder owner;

    AsyncTokenRequest(TokenResultForwarder owner, String token, String carrier) {
        this.owner = owner;
        this.token = token;
        this.carrier = carrier;
    }

    @Override
    public void run() {
        owner.sdk.realVerifyNumber(token, owner.phoneNumber, carrier, owner.session);
    }
}
