package io.selrator.generated
