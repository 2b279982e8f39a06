package io.sellanor.sellanor

private data class AvatarUpdateBannerState(
    val message: String,
    val isError: Boolean,
    val token: Long = System.nanoTime(),
)
