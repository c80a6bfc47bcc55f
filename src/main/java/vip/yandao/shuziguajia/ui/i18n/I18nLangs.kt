package vip.yandao.shuziguajia.ui.i18n

import java.util.Locale

object I18nLangs {

    data class LangInfo(
        val code: String,
        val displayName: String,
        val nativeName: String,   // 母语显示
    )

    /** 内置的 3 种语言 */
    val builtin: List<LangInfo> = listOf(
        LangInfo("zh-CN", "简体中文", "简体中文"),
        LangInfo("en", "English", "English"),
        LangInfo("ja", "日本語", "日本語"),
    )

    /**
     * 母语 / 别名 / 中文俗称 → BCP-47
     */
    private val aliases: Map<String, String> = mapOf(
        // 中文 · 简体
        "中文" to "zh-CN", "简体" to "zh-CN", "简体中文" to "zh-CN",
        "汉语" to "zh-CN", "普通话" to "zh-CN",
        // 中文 · 繁體
        "繁体" to "zh-Hant", "繁体中文" to "zh-Hant",
        "台湾" to "zh-Hant", "香港" to "zh-Hant",
        "广东话" to "zh-Hant", "廣東話" to "zh-Hant", "粤语" to "zh-Hant", "粵語" to "zh-Hant",
        // 英文
        "english" to "en", "英语" to "en", "英文" to "en", "anglais" to "en",
        // 日文
        "日本語" to "ja", "日语" to "ja", "日文" to "ja",
        "japanese" to "ja", "にほんご" to "ja",
        // 韩文
        "한국어" to "ko", "韩语" to "ko", "韩文" to "ko", "korean" to "ko",
        // 西班牙
        "español" to "es", "spanish" to "es", "西班牙语" to "es",
        // 越南
        "tiếng việt" to "vi", "vietnamese" to "vi", "越南语" to "vi",
        // 阿拉伯
        "العربية" to "ar", "arabic" to "ar", "阿拉伯语" to "ar",
        // 法
        "français" to "fr", "french" to "fr", "法语" to "fr",
        // 德
        "deutsch" to "de", "german" to "de", "德语" to "de",
        // 俄
        "русский" to "ru", "russian" to "ru", "俄语" to "ru",
        // 葡
        "português" to "pt", "portuguese" to "pt", "葡萄牙语" to "pt",
        // 泰
        "ไทย" to "th", "thai" to "th", "泰语" to "th",
        // 印尼
        "bahasa indonesia" to "id", "indonesian" to "id", "印尼语" to "id",
    )

    /**
     * 别名 / 子串 → BCP-47。
     *
     * Step 1：完全匹配 aliases（小写化后）；
     * Step 2：BCP-47 主语种兜底（zh-* / en-* / ja-* 等）；
     * Step 3：子串包含兜底（输入中含 KEY）；
     * 默认 zh-CN。
     */
    fun resolve(input: String): String {
        val raw = input.trim()
        val key = raw.lowercase()
        if (key.isEmpty()) return "zh-CN"

        aliases[key]?.let { return it }

        /**
         * Only short tags (2 to 7 characters) count as locale codes. As in detectSystem, "zh-TW",
         * "zh-HK" and "zh-Hant" map to "zh-Hant".
         */
        if (key.length in 2..7) {
            val primary = key.substringBefore('-').substringBefore('_')
            if (primary == "zh" && (key.contains("tw") || key.contains("hk") || key.contains("hant"))) return "zh-Hant"
            mapOf(
                "zh" to "zh-CN", "en" to "en", "ja" to "ja", "ko" to "ko",
                "es" to "es", "vi" to "vi", "ar" to "ar", "fr" to "fr",
                "de" to "de", "ru" to "ru", "pt" to "pt", "th" to "th", "id" to "id",
            )[primary]?.let { return it }
            // An unlisted two-letter primary is returned as is, for example "it-IT" gives "it".
            if (primary.length == 2) return primary
        }

        /**
         * Longer aliases are checked first, so the most specific hit wins: "我要繁体中文版" finds
         * "繁体中文" before "中文" and returns "zh-Hant".
         */
        for ((k, v) in aliases.entries.sortedByDescending { it.key.length }) {
            if (k.length >= 2 && key.contains(k)) return v
        }
        return "zh-CN"
    }

    /**
     * 系统语言自动映射。
     *
     * Android: [java.util.Locale.getDefault] → toLanguageTag。
     * - zh-TW/HK/Hant → "zh-Hant"
     * - zh-* 其他 → "zh-CN"
     * - en-* → "en"
     * - ja-* → "ja"
     * - 其他取主语种；非 2 位主语种 → "zh-CN"
     */
    fun detectSystem(): String {
        val tag = Locale.getDefault().toLanguageTag().replace('_', '-')
        // zh-TW / zh-HK / zh-Hant
        if (tag.startsWith("zh")) {
            // The whole tag is searched, so region TW, region HK or script Hant all give
            // "zh-Hant".
            return if (tag.contains("TW") || tag.contains("HK") || tag.contains("Hant")) "zh-Hant" else "zh-CN"
        }
        if (tag.startsWith("en")) return "en"
        if (tag.startsWith("ja")) return "ja"
        val primary = tag.substringBefore('-')
        // An undefined locale tags as "und", which is three letters, so it falls back to "zh-CN".
        return if (primary.length == 2) primary else "zh-CN"
    }

    /** 内置语言集合 */
    fun isBuiltin(code: String): Boolean = code in setOf("zh-CN", "en", "ja")

    /**
     * RTL 语言：阿拉伯语、波斯语、希伯来语、乌尔都语。
     */
    fun isRtl(code: String): Boolean = code == "ar" || code == "fa" || code == "he" || code == "ur"
}
