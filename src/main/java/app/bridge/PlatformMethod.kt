package app.bridge

// Method names of the "com.syteto.vpn/platform" channel.
enum class PlatformMethod(val value: String) {
    IsTV("is_tv"),
}
