/*
 * Turns a Yodo1SDKResponse into a typed result chosen by its numeric request type. parse reads the
 * type and the JSON body, then switches on the type to call the matching pagination or model
 * factory, and returns what that factory builds. Several codes share one factory: 80101, 80104 and
 * 80203 all build TopicPagination, and five codes build a single UserModel2. Request types with no
 * case return null without any log entry. Any exception thrown while building, including one from
 * a null body, is logged and also gives null, so callers must check for null.
 */
package com.drateno.sdk.yoping.responseparse;

import com.drateno.util.Logger;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.data.struct.UserModel2;

import org.json.JSONObject;

/**
 * Yodo1SDKResponse解析包装类
 * 
 */
public class YopingResponseParser implements com.drateno.sdk.ResponseParser {

    // 获取用户总数
    public static final int V2_GET_COUNT_OF_USERS = 80105;
    /**
     * Shares the GameRewardsPagination branch with 60006.
     */
    public static final int V2_GET_LATEST_REWARDS = 60005;// 奖励

    public static final int TOPIC_IMAGE_ADD = 80201;// 添加话题的图片
    /**
     * Routed in parse to YpImageReplyPagination.
     */
    public static final int IMAGE_REPLY_ADD = 90401;
    public static final int TOPIC_IMAGE_DELETE = 90113;// 删除话题的图片
    public static final int TOPIC_IMAGE_GET = 90112;// 获取图片
    /**
     * Used as the tag for both the debug log of each body and the error log.
     */
    private static final String TAG = "YpYopingResponseParse";

    @Override
    public Object parse(Yodo1SDKResponse responseObject) {
        int requestType = responseObject.getRequestType();
        JSONObject obj = responseObject.getResponse();
        // This is assigned only after a factory returns, so if the factory throws, null is
        // returned.
        Object resultObj = null;
        try {
            // obj is dereferenced inside the try, so a response with no JSON body returns null.
            Logger.debug(TAG, "getProcessdData == " + obj.toString());
            // There is no default branch, so an unlisted request type leaves resultObj null.
            switch (requestType) {
                // These five codes all parse the body as one UserModel2, not as a list.
                case 80302:
                case 80303:
                case 80304:
                case 80307:
                case 80313:
                    resultObj = UserModel2.fromJson(obj);
                    break;
                case V2_GET_LATEST_REWARDS:
                case 60006:
                    resultObj = GameRewardsPagination.createFromJSON(obj);
                    break;
                case 60003:
                case 60004:
                    resultObj = GameInformPagination.createFromJSON(obj);
                    break;
                case 80402:
                    resultObj = com.drateno.sdk.yoping.data.struct.StatisticsModel.fromJson(obj);
                    break;
                case 90114:
                    resultObj = com.drateno.sdk.yoping.data.struct.TextModel.fromJson(obj);
                    break;
                // Fetching and adding a topic image both build the same ImagePagination result.
                case TOPIC_IMAGE_GET:
                case TOPIC_IMAGE_ADD: // 上传图片
                    resultObj = ImagePagination.createFromJSON(obj);
                    break;
                case TOPIC_IMAGE_DELETE: // 删除图片
                    resultObj = DeletePagination.createFromJSON(obj);
                    break;
                case IMAGE_REPLY_ADD:// 添加图片回复
                    resultObj = YpImageReplyPagination.createFromJSON(obj);
                    break;
                // The result is a UsersCountPagination, whose list methods all return 0.
                case V2_GET_COUNT_OF_USERS:// 获取用户总数
                    resultObj = UsersCountPagination.fromJson(obj);
                    break;
                case 80301:
                    resultObj = UsersPagination.fromJson(obj);
                    break;
                case 80305:
                    resultObj = GamePagination.createFromJSON(obj);
                    break;
                case 90201:
                    resultObj = CommunityPagination.createFromJSON(obj);
                    break;
                case 90301:
                    resultObj = GameListPagination.createFromJSON(obj);
                    break;
                case 80101:
                case 80104:
                    resultObj = TopicPagination.fromJson(obj);
                    break;
                case 80111: // 获取回复列表
                    resultObj = TopicReplyPagination.fromJson(obj);
                    break;
                case 80106:
                    resultObj = UserTopicPagination.fromJson(obj);
                    break;
                // This code produces the same TopicPagination as 80101 and 80104 above.
                case 80203:
                    resultObj = TopicPagination.fromJson(obj);
                    break;
                case 90601:
                    resultObj = StoreConfigPagination.createFromJSON(obj);
                    break;
            }
        } catch (Exception e) {
            // Catching Exception covers runtime failures such as a null body, not only checked
            // ones.
            Logger.error(TAG, "getProcessdData failed", e);
        }
        return resultObj;
    }
}
