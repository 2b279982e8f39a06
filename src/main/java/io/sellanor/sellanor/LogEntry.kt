package io.sellanor.sellanor

import java.text.SimpleDateFormat
import java.util.Date

data class LogEntry(
    val timestamp: Long,
    val level: LogLevel,
    val tag: String,
    val message: String
) {
    fun asDisplayString(formatter: SimpleDateFormat): String {
        val date = formatter.format(Date(timestamp))
        return "$date [$level][$tag] $message"
    }
}
