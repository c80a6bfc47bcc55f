package vip.yandao.shuziguajia.store

// Orders saved progress entries from oldest to newest save time.
internal val savedAtComparator = compareBy<Map.Entry<*, PlaybackProgress>> { it.value.savedAt }
