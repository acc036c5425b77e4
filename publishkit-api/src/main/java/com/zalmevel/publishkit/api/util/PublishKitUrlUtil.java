/*
 * Rewrites URLs by inserting an application id next to a business id found in them, following
 * regex rules from PublishkitMappingConfig. The rules are tried in turn, and each rule's type
 * decides which capture group holds the business id and where the app id and the rule's delimiter
 * go. needAppend first skips URLs that already contain the app id or any app id listed in the base
 * configuration. The entity overload can bring its own rules and reports its outcome in a message,
 * while getBusinessIdFormUrl only extracts the id.
 */
package com.zalmevel.publishkit.api.util;

import com.zalmevel.publishkit.PublishkitBaseConfigService;
import com.zalmevel.publishkit.api.config.PublishkitMappingConfig;
import com.zalmevel.publishkit.api.entry.PublishKitUrlConfig;
import com.zalmevel.publishkit.entity.AppendAppIdUrlEntity;
import com.zalmevel.publishkit.entity.PublishkitBaseConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PublishKitUrlUtil {

    @Autowired
    private PublishkitBaseConfigService publishkitBaseConfigService;

    @Autowired
    private PublishkitMappingConfig publishkitMappingConfig;

    /**
     * 获取 url 拼接的configs
     * @return
     */
    private List<PublishKitUrlConfig> getPublishKitUrlConfig() {
        // Copies the configured rules into a new list on each call, in the map's value order.
        return new ArrayList<>(publishkitMappingConfig.getUrlConfigs().values());
    }


    /***
     * 追加appId 到  Url
     * @param url: url
     * @param appId: 需要添加的appId
     * @param businessIds: 对应的业务id
     * @return java.lang.String
     */
    public String appendAppIdToUrl(String url, String appId, List<String> businessIds) {
        boolean isNeedAppend = needAppend(url, appId);
        if (isNeedAppend) {
            List<PublishKitUrlConfig> publishKitUrlConfig = getPublishKitUrlConfig();
            for (PublishKitUrlConfig config : publishKitUrlConfig) {
                // Compiles each rule's pattern on every call. Only the first match is examined,
                // and a rule whose id is not in businessIds is passed over for the next rule.
                Pattern pattern = Pattern.compile(config.getRegex());
                Matcher matcher = pattern.matcher(url);
                if (matcher.find()) {
                    String extractedId = matcher.group(2);
                    // For "noIdJudge" with exactly three groups, the id is group 3 and the app id
                    // goes before group 2. Example: "(/form/)(view/)(\d+)" with delimiter "/", app
                    // id "7" and listed id "42" turns "/form/view/42" into "/form/7/view/42".
                    if ("noIdJudge".equals(config.getType()) && matcher.groupCount() == 3) {
                        extractedId = matcher.group(3);
                        if (businessIds.contains(extractedId)) {
                            return matcher.replaceFirst("$1" + appId + config.getDelimiter() + "$2$3");
                        }
                        continue;
                    } else if ("preIdJudge".equals(config.getType()) && businessIds.contains(extractedId)) {
                        return matcher.replaceFirst("$1$2$3" + appId + config.getDelimiter() + "$4");
                    } else if (null == config.getType() && businessIds.contains(extractedId)) {
                        return matcher.replaceFirst("$1" + appId + config.getDelimiter() + "$2");
                    }
                }
            }
        }
        return url;
    }

    /***
     * 获取url 中的业务id
     * @param url: 对应 url
     * @return java.lang.String
     */

    public String getBusinessIdFormUrl(String url) {
        List<PublishKitUrlConfig> publishKitUrlConfig = getPublishKitUrlConfig();
        for (PublishKitUrlConfig config : publishKitUrlConfig) {
            // The first rule whose regex matches decides the result, so every regex needs at least
            // two groups for group(2).
            Pattern pattern = Pattern.compile(config.getRegex());
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                String extractedId = matcher.group(2);
                if ("noIdJudge".equals(config.getType()) && matcher.groupCount() == 3) {
                    extractedId = matcher.group(3);
                }
                return extractedId;
            }
        }
        return "";
    }


    /**
     * 追加appId 到  Url
     *
     * @param entity:
     * @return com.zalmevel.publishkit.entity.AppendAppIdUrlEntity
     */

    public AppendAppIdUrlEntity appendAppIdToUrl(AppendAppIdUrlEntity entity) {
        String url = entity.getUrl();
        String appId = entity.getAppId();
        List<String> businessIds = entity.getBusinessIds();

        boolean isNeedAppend = needAppend(url, appId);
        boolean isMatchRule = false;
        boolean isReplace = false;
        if (isNeedAppend) {
            List<PublishKitUrlConfig> publishKitUrlConfig = getPublishKitUrlConfig();
            // Rules carried by the entity replace the configured ones only when that list is
            // non-empty.
            if (entity.getPublishKitUrlConfig() != null && entity.getPublishKitUrlConfig().size() > 0) {
                publishKitUrlConfig = entity.getPublishKitUrlConfig();
            }

            // Unlike the three-argument overload, this loop continues after a replacement, so
            // later rules match against the already rewritten URL.
            for (PublishKitUrlConfig config : publishKitUrlConfig) {
                Pattern pattern = Pattern.compile(config.getRegex());
                Matcher matcher = pattern.matcher(url);
                if (matcher.find()) {
                    // Set on any regex match, even when the id is not listed and nothing is
                    // replaced.
                    isMatchRule = true;
                    String extractedId = matcher.group(2);
                    if ("noIdJudge".equals(config.getType()) && matcher.groupCount() == 3) {
                        extractedId = matcher.group(3);
                        if (businessIds.contains(extractedId)) {
                            url = matcher.replaceFirst("$1" + appId + config.getDelimiter() + "$2$3");
                            isReplace = true;
                        }
                        continue;
                    } else if ("preIdJudge".equals(config.getType()) && businessIds.contains(extractedId)) {
                        url = matcher.replaceFirst("$1$2$3" + appId + config.getDelimiter() + "$4");
                        isReplace = true;
                        continue;
                    } else if (null == config.getType() && businessIds.contains(extractedId)) {
                        url = matcher.replaceFirst("$1" + appId + config.getDelimiter() + "$2");
                        isReplace = true;
                    }
                }
            }
        }
        // Example: a rule that matched but whose id was not listed yields "isNeedAppend: true,
        // isMatchRule: true, isReplace: false".
        entity.setMsg(String.format("isNeedAppend: %s, isMatchRule: %s, isReplace: %s", isNeedAppend, isMatchRule, isReplace));
        entity.setUrl(url);
        return entity;
    }


    /***
     * 判定是否需要进行 url 加 appId
     *     如果 url 已经带有 appId 或独立部署的 appId，就不进行处理
     * @param url:
     * @param appId:
     * @return boolean
     */

    private boolean needAppend(String url, String appId) {
        PublishkitBaseConfig publishkitBaseConfig = publishkitBaseConfigService.getPublishkitBaseConfig();
        List<String> publishRuntimeAppIds = publishkitBaseConfig.getPublishRuntimeAppIds();
        publishRuntimeAppIds.add(appId);
        for (String publishRuntimeAppId : publishRuntimeAppIds) {
            // A plain substring test, so app id "12" also blocks a URL containing "/123/".
            if (url.contains(publishRuntimeAppId)) {
                return false;
            }
        }
        return true;
    }


}
