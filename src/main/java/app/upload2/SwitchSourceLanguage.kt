/*
 * Rebuilds the shared translation config with a new source language, keeps the existing target
 * languages, stores the config in SpeechTranslatorUtil and then calls reload. Credentials come
 * from the old config's authorization token when it is non-blank, otherwise from the stored
 * subscription key. When neither exists, the IllegalStateException is caught like any other
 * exception and reported through onRecognitionError.
 */
package app.upload2

import android.util.Log
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig

/**
 * 切换源语言，目标语言沿用当前配置，并重建翻译配置
 * @param sourceLang 新源语言（如 "en-US"/"zh-CN"）
 */
suspend fun switchSourceLanguage(sourceLang: String) {
    try {
        // 目标语言沿用当前配置，没有配置时用上次的目标语言
        var targetLangs: Iterable<String>
        val currentTargetLanguages = SpeechTranslatorUtil.translationConfig?.targetLanguages
        if (currentTargetLanguages != null) {
            targetLangs = currentTargetLanguages.toList()
        }else{
            targetLangs = listOf(SpeechTranslatorUtil.targetLanguage)
        }

        // A missing region becomes an empty string, which is then passed to the config factory.
        val region = SpeechTranslatorUtil.region ?: ""
        val subscriptionKey = SpeechTranslatorUtil.speechKey
        // 重建翻译配置
        val authorizationToken = SpeechTranslatorUtil.translationConfig?.authorizationToken
        var newConfig : SpeechTranslationConfig = if (!authorizationToken.isNullOrBlank()) {
            // 有 token 优先用 token
            SpeechTranslationConfig.fromAuthorizationToken(authorizationToken, region)
        } else {
            if (subscriptionKey != null) {
                SpeechTranslationConfig.fromSubscription(subscriptionKey, region)
            } else
                throw IllegalStateException("speechKey 未初始化")
        }

        newConfig.run {
            speechRecognitionLanguage = sourceLang
            targetLanguages.clear()
            targetLangs.forEach { lang ->
                addTargetLanguage(lang)
                // targetLanguage ends up as the last language in the list; an empty list leaves it
                // unchanged.
                SpeechTranslatorUtil.targetLanguage = lang
            }
            SpeechTranslatorUtil.translationConfig = newConfig
        }
        Log.d("SpeechTranslatorUtil", "switchSourceLanguage: 新源语言=$sourceLang")
        SpeechTranslatorUtil.reload()
    } catch (e: Exception) {
        e.printStackTrace()
        SpeechTranslatorUtil.onRecognitionError?.invoke(e.message.toString())
    }
}
