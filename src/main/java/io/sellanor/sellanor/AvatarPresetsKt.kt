package io.sellanor.sellanor
