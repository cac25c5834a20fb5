/*
 * Listens for incoming SMS broadcasts, keeps only messages whose originating address is in a
 * sender list, and extracts a four-digit PIN from the body for the SmsListener. Sender ids come
 * from CoreData's "smsSenderIds" string when it is set and from a string-array resource otherwise.
 * Accepted body prefixes come from another string-array resource. getIntentFilter supplies the
 * filter for the SMS_RECEIVED action that the receiver matches on.
 */
package net.talveren.asdk.core.auth.pincode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;

import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.util.CoreData;

/**
 * SMS(incomingメッセージ)の受信を実行し、PinCodeを解析し、リスナーに通知します。
 */
public class SmsReceiver extends BroadcastReceiver implements ISmsReceiver {
    /*****************************************************************************************
    Public Interfaces
     *****************************************************************************************/
    public interface SmsListener {
        /**
         * PinCodeを解析した後に呼び出されます。
         * 
         * @param code 解析した結果、取得できたPinCode
         */
        public void onReceived(String code);
    }

    /**
     * May be null or replaced through setListener; while it is null, extracted PINs are dropped.
     */
    private SmsListener mListener;
    private IntentFilter mIntentFilter;
    static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    /*****************************************************************************************
    コンストラクタ
     *****************************************************************************************/
    public SmsReceiver(SmsListener listener) {
        mListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setListener(SmsListener listener) {
        mListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IntentFilter getIntentFilter() {
        // Built on first call and cached, so every caller gets the same filter instance.
        if (mIntentFilter == null) {
            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(SMS_RECEIVED_ACTION);
        }
        return mIntentFilter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            Bundle totalBundle = intent.getExtras();
            if (totalBundle != null) {
                Object[] pdus = (Object[]) totalBundle.get("pdus");
                // Each PDU is parsed and checked on its own, so a message split over several PDUs
                // is matched piece by piece, and the listener can fire more than once per
                // broadcast.
                for (Object pdu : pdus) {
                    SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdu);
                    if (isGreeAddress(context, smsMessage.getOriginatingAddress())) {
                        String smsPincode = extractPinCode(context, smsMessage);
                        if (smsPincode != null && mListener != null) {
                            mListener.onReceived(smsPincode);
                        }
                    }
                }
            }
        }
    }

    /**
     * PinCodeを抽出して、return します。
     * 
     * @param smsMessage incomingSMS
     * @return PinCode(もしくは、null)
     */
    private String extractPinCode(Context context, SmsMessage smsMessage) {
        String pinCode = null;
        String smsBody;
        if (smsMessage != null) {
            smsBody = smsMessage.getMessageBody();
            String smsBodyPrefix = getSmsBodyPrefix(context, smsBody);
            String code = null;
            // PinCodeは4桁
            if (smsBodyPrefix != null) {
                // Example: with prefix "Code: " and body "Code: 1234 ok", start is 6 and end is
                // 10, giving "1234"; a body that ends before the four characters yields null.
                int start = smsBodyPrefix.length();
                int end = start + "XXXX".length();
                if (end <= smsBody.length()) {
                    code = smsBody.substring(start, end);
                }
            } else if ("XXXX".length() <= smsBody.length()) {
                // With no matching prefix, the first four characters are taken as the candidate.
                code = smsBody.substring(0, "XXXX".length());
            }
            // A four-character candidate passes only if it is all digits, so "12a4" gives null.
            if (code == null || code.matches("\\d*")) {
                pinCode = code;
            }
        }
        return pinCode;
    }

    /**
     * メッセージのBodyが{@code gree_sms_filter_array}のいずれかでPrefixされたものかどうかを{@code String.startsWith()}
     * を介し、評価します。
     * 
     * @param context
     * @param smsBody
     * @return 評価が真ならばPrefix、偽ならばnull
     */
    private String getSmsBodyPrefix(Context context, String smsBody) {
        String result = null;
        if (smsBody != null) {
            String[] smsBodyFilterArray = context.getResources().getStringArray(RR.array("gree_sms_filter_array"));
            // The first prefix in array order that matches wins, so a shorter prefix listed before
            // a longer one takes precedence.
            for (String smsFilter : smsBodyFilterArray) {
                if (!smsBody.startsWith(smsFilter)) {
                    continue;
                }
                result = smsFilter;
                break;
            }
        }
        return result;
    }

    /**
     * 送信元のアドレスが、Gree用のものであるかを判断します。
     * 
     * @param address 送信元のアドレス
     * @return true: Greeのアドレスである場合 / false 上記以外の場合
     */
    private boolean isGreeAddress(Context context, String address) {
        boolean result = false;
        String[] senderIds = getSenderIds(context);
        if (senderIds != null) {
            for (String id : senderIds) {
                // An exact, case-sensitive comparison; a null address matches nothing.
                if (id.equals(address)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Gree用の送信元アドレスの一覧を返します。
     * 
     * @return 送信元のアドレス
     */
    private String[] getSenderIds(Context context) {
        String[] senderIds = null;
        String smsSenderIds = CoreData.get("smsSenderIds");

        if (smsSenderIds != null) {
            // Strips quotes and brackets, so "[\"111\",\"222\"]" becomes {"111","222"}. Spaces are
            // not trimmed, so "111, 222" yields " 222", which fails the exact match.
            smsSenderIds = smsSenderIds.replace("\"", "");
            smsSenderIds = smsSenderIds.replace("[", "");
            smsSenderIds = smsSenderIds.replace("]", "");
            senderIds = smsSenderIds.split(",");
        } else {
            // The resource list is used only when CoreData has no value; an empty CoreData string
            // still takes the first branch.
            senderIds = context.getResources().getStringArray(RR.array("gree_sms_sender_id_array"));
        }

        return senderIds;
    }
}
