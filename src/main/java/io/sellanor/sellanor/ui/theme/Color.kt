package io.sellanor.sellanor.ui.theme

import androidx.compose.ui.graphics.Color

// Палитра приложения
// Цвета в формате ARGB (0xAARRGGBB), где AA - прозрачность, RR - красный, GG - зелёный, BB - синий
val DeepBlack = Color(0xFF121212)    // Глубокий чёрный
val DarkSurface = Color(0xFF1A1A2E)   // Тёмная поверхность
/**
 * AnimatedBackground draws these two colours only through copy(alpha), never at full opacity.
 */
val RichPurple = Color(0xFF9932CC)  // Насыщенный фиолетовый
val ElectricBlue = Color(0xFF007BFF)    // Электрический синий
val MutedPurple = Color(0xFF3A2D5C)  // Приглушённый фиолетовый
val sellanorRed = Color(0xFFD50000)   // Красный
val SellanorGreen = Color(0xFF00C853)   // Зелёный
