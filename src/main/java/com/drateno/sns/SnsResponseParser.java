/*
 * Turns an SDK response into a typed object chosen by its numeric request type. Most cases map the
 * response JSON onto an entity class, either directly with Gson or through a per-platform entity
 * that converts it into a KRSNSUser, a user list or a list of user ids. Cases that share a body
 * get identical handling. Type 0 instead returns an object stored earlier through setResult, and
 * type 1 loads app keys into the shared SnsPlatform.appKeys map and returns null. Any exception is
 * logged and yields null, and so does an unknown type.
 */
package com.drateno.sns;

import com.google.gson.Gson;
import com.drateno.sdk.ResponseParser;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sns.facebook.entity.FaceBookUser;
import com.drateno.sns.facebook.entity.FaceBookUserArray;
import com.drateno.sns.qzone.entity.QzoneImageRes;
import com.drateno.sns.qzone.entity.QzoneOpenId;
import com.drateno.sns.sina.entity.SinaWeiBoUserIds;
import com.drateno.sns.sina.entity.SinaWeiBoUserList;
import com.drateno.sns.sina.entity.SinaWeiboStatus;
import com.drateno.sns.sina.entity.SinaWeiboUser;
import com.drateno.sns.tencent.entity.TencentUser;
import com.drateno.sns.tencent.entity.TencentUserArray;
import com.drateno.util.Logger;

import org.json.JSONObject;

public class SnsResponseParser implements ResponseParser {

    /**
     * Read only for request type 0, so call setResult before parse for that type; otherwise the
     * previous value, or null, is returned.
     */
    private Object result;

    public void setResult(Object result) {
        this.result = result;
    }

    @Override
    public Object parse(Yodo1SDKResponse responseObject) {
        int requestType = responseObject.getRequestType();
        // Type 0 never reads this; in the other cases a null body throws inside the try, and parse
        // returns null.
        JSONObject obj = responseObject.getResponse();
        // Stays null unless a case completes, because each assignment is the last step before its
        // break.
        Object ret = null;
        try {
            switch (requestType) {

                case 0: {
                    ret = result;
                    break;
                }
                // Example: a response listing keys of types a and b leaves appKeys with entries a
                // and b, and a repeated type keeps the later key. ret stays null, so callers see
                // only this side effect.
                case 1: {

                    Gson gson = new Gson();
                    AppKeyList appKeys = gson.fromJson(obj.toString(),
                            AppKeyList.class);
                    if (appKeys != null) {
                        // If the JSON has no appKeys array, the list is null and this loop throws;
                        // the catch logs the error.
                        for (AppKey key : appKeys.getAppKeys()) {
                            SnsPlatform.appKeys.put(key.getSnsType(), key);
                        }
                    }
                    break;
                }
                // Gson fills fields by their Java names, so the JSON keys must be type, content
                // and account.
                case 10000: {
                    Gson gson = new Gson();
                    ret = gson.fromJson(obj.toString(),
                            SnsRequestParams.class);
                    break;
                }
                case 10001: {
                    Gson gson = new Gson();
                    ret = gson.fromJson(obj.toString(),
                            SnsAccount.class);
                    break;
                }
                case 10002: {
                    Gson gson = new Gson();
                    ret = gson.fromJson(obj.toString(),
                            KRSNSUser.class);
                    break;
                }
                case 15001: {
                    Gson gson = new Gson();
                    ret = gson.fromJson(obj.toString(),
                            SinaWeiboStatus.class);
                    break;
                }
                // Both types produce a single user through the Sina entity's conversion.
                case 15002:
                case 15009: {
                    Gson gson = new Gson();
                    ret = gson.fromJson(obj.toString(),
                            SinaWeiboUser.class).toKRSNSUser();
                    break;
                }
                // These three types produce a user list.
                case 15003:
                case 15005:
                case 15006: {
                    Gson gson = new Gson();
                    ret = gson.fromJson(obj.toString(),
                            SinaWeiBoUserList.class).toKRSNSUserList();
                    break;
                }
                // These three types produce a list of user ids.
                case 15004:
                case 15007:
                case 15008: {
                    Gson gson = new Gson();
                    ret = gson.fromJson(obj.toString(),
                            SinaWeiBoUserIds.class).toKRSNSUserIds();
                    break;
                }

                // The Tencent entities read the JSON object directly rather than through Gson.
                case 16002:
                case 16009: {
                    ret = new TencentUser().toKRSNSUser(obj);
                    break;
                }

                case 16003:
                case 16005:
                case 16006: {
                    ret = new TencentUserArray().toKRSNSUserList(obj);
                    break;
                }
                case 16004:
                case 16007:
                case 16008: {
                    ret = new TencentUserArray().toKRSNSUserIds(obj);
                    break;
                }
                // Built by hand: both avatar fields take figureurl, nickname fills both nickname
                // and screen name, and city, introduction and user id are set to empty strings.
                // optString gives an empty string for any absent key.
                case 17002: {
                    KRSNSUser user = new KRSNSUser();
                    user.setAvatarUrl(obj.optString("figureurl"));
                    user.setCity("");
                    user.setIntroduction("");
                    user.setLargeAvatarUrl(obj.optString("figureurl"));
                    user.setNickname(obj.optString("nickname"));
                    user.setScreenName(obj.optString("nickname"));
                    KRSNSUser.Gender gender = KRSNSUser.Gender.Unknown;
                    // The gender string is compared with the two values that map to Male and
                    // Female; anything else, including an absent key, stays Unknown.
                    if ("男".equals(obj.optString("gender"))) {
                        gender = KRSNSUser.Gender.Male;
                    } else if ("女".equals(obj.optString("gender"))) {
                        gender = KRSNSUser.Gender.Female;
                    }
                    user.setGender(gender);
                    user.setSnsType("tencent_qzone");
                    user.setUserId("");
                    ret = user;
                    break;
                }
                // The Qzone entities parse themselves from the object through analysisJSON.
                case 17010: {
                    QzoneImageRes imageRes = new QzoneImageRes();
                    imageRes.analysisJSON(obj);
                    ret = imageRes;
                    break;
                }
                case 17012: {
                    QzoneOpenId qzoenOpenId = new QzoneOpenId();
                    qzoenOpenId.analysisJSON(obj);
                    ret = qzoenOpenId;
                    break;
                }
                // The Facebook user is parsed with Gson and then converted to KRSNSUser.
                case 18002: {
                    Gson gson = new Gson();
                    ret = gson.fromJson(obj.toString(),
                            FaceBookUser.class).toKRSNSUser();
                    break;
                }
                // FaceBookUserArray builds these from the raw object: users here, and ids for
                // 18004 and 18008 below.
                case 18003:
                case 18005: {
                    FaceBookUserArray fbua = new FaceBookUserArray();
                    ret = fbua.toKRSNSUserList(obj);
                    break;
                }
                case 18004:
                case 18008: {
                    FaceBookUserArray fbuaids = new FaceBookUserArray();
                    ret = fbuaids.toKRSNSUserIds(obj);
                    break;
                }

                // The JSON for these types already matches the shared entities, so Gson maps it
                // straight onto KRSNSUser, UserPage or UserIdPage with no conversion.
                case 19002: {
                    Gson gson = new Gson();
                    ret = gson.fromJson(obj.toString(),
                            KRSNSUser.class);
                    break;
                }
                case 19003:
                case 19006: {
                    Gson gson = new Gson();
                    ret = gson.fromJson(obj.toString(), UserPage.class);
                    break;
                }
                case 19004:
                case 19007: {
                    Gson gson = new Gson();
                    ret = gson.fromJson(obj.toString(), UserIdPage.class);
                    break;
                }
                // Any type not listed returns null.
                default:
                    break;
            }
        } catch (Exception e) {
            // Catches every exception, so a malformed body never reaches the caller, which gets
            // null instead.
            Logger.error("SnsResponseParse", "getProcessdData failed", e);
        }


        return ret;
    }
}
