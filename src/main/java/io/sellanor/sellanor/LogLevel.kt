package io.sellanor.sellanor

enum class LogLevel { INFO, WARN, ERROR }
