/*
 * Rebuilds the shared translation config with new target languages, keeping the current source
 * language or a fixed default when no config exists, then stores the config and calls reload.
 * Credentials are chosen the same way as when switching the source language, and any exception,
 * including a missing key, is caught and sent to onRecognitionError.
 */
package app.upload2

import android.util.Log
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig

/**
 * 手动切换目标语言（仅更新目标语言，源语言保持当前值）
 * @param targetLangs 新目标语言列表
 */
suspend fun switchTargetLanguages(targetLangs: List<String>) {
    try {
        val currentConfig = SpeechTranslatorUtil.translationConfig
        // 获取当前源语言（确保至少有默认值）
        val currentSourceLang = currentConfig?.speechRecognitionLanguage ?: "zh-CN"

        val region = SpeechTranslatorUtil.region ?: ""
        val subscriptionKey = SpeechTranslatorUtil.speechKey

        // 重建配置：优先用 token（若有），无则用 key
        val authorizationToken = SpeechTranslatorUtil.translationConfig?.authorizationToken
        var config = if (!authorizationToken.isNullOrBlank()) {
            // 有 token 优先用 token
            SpeechTranslationConfig.fromAuthorizationToken(authorizationToken, region)
        } else {
            if (subscriptionKey != null) {
                SpeechTranslationConfig.fromSubscription(subscriptionKey, region)
            } else
                throw IllegalStateException("speechKey 未初始化")
        }

        // 重置语言配置
        config.run {
            speechRecognitionLanguage = currentSourceLang
            // Clearing first means only the given list applies; an empty list leaves the config
            // with no targets and keeps the previous targetLanguage.
            targetLanguages.clear()
            targetLangs.forEach { lang ->
                addTargetLanguage(lang)
                SpeechTranslatorUtil.targetLanguage = lang
            }
            SpeechTranslatorUtil.translationConfig = config
        }

        Log.d("SpeechTranslatorUtil", "switchTargetLanguages: 新目标语言=$targetLangs")
        SpeechTranslatorUtil.reload()
    } catch (e: Exception) {
        // 捕获所有异常
        e.printStackTrace()
        SpeechTranslatorUtil.onRecognitionError?.invoke(e.message.toString())
    }
}
