package io.selrator.core
