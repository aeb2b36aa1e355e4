/*
 * The Builder is the only way to fill the private fields. Its constructor stores the phone and the
 * md5 hex of the password, and optional setters add sex, ID number and email. build first stamps
 * the common signed fields, then copies the user fields across.
 */
package com.talromex.kuqi.controller.request;

import com.talromex.kuqi.controller.VerifyDataUtils;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class RegisterRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String userPhone;
    private String password;
    private int sex;
    private String idNumber;
    private String email;

    /**
     * Builds a signed register request; the password is sent as its md5 hex, as for login.
     */
    public static class Builder implements RequestBuilder<RegisterRequest> {

        private final String userPhone;
        private final String password;
        private int sex;
        private String idNumber;
        private String email;

        public Builder(String userPhone, String password) throws Exception {
            this.userPhone = userPhone;
            // Because the password is hashed in the constructor, only its 32-character hex digest
            // is kept and sent, never the plain text.
            this.password = new String(Hex.encodeHex(DigestUtils.md5(password)));
        }

        public void setSex(int sex) {
            this.sex = sex;
        }

        public void setIdNumber(String idNumber) {
            this.idNumber = idNumber;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        @Override
        public RegisterRequest build() {
            RegisterRequest request = new RegisterRequest();
            String command = MPCommand.MP_COMMAND_REGISTER;
            String timestamp = VerifyDataUtils.createTimestamp();
            // The serial id is built from this same timestamp, and both go into verifyData, so
            // they must come from this one call.
            String serialId = VerifyDataUtils.createSerialId(timestamp);
            request.setSender(RequestFactory.SENDER);
            request.setCommand(command);
            request.setTimestamp(timestamp);
            request.setSerialId(serialId);
            request.setVerifyData(VerifyDataUtils.getVerifyData(command, timestamp, serialId));
            // The user fields are private to RegisterRequest, but the nested Builder may assign
            // them directly.
            request.userPhone = userPhone;
            request.password = password;
            request.sex = sex;
            request.idNumber = idNumber;
            request.email = email;
            return request;
        }
    }
}
