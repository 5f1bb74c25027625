/*
 * Each call returns a new Json that ignores keys the model classes do not declare instead of
 * failing on them.
 */
package com.valnetro.wyy1.wangluo.datasource

import kotlinx.serialization.json.Json

object AllDiModule {
    fun allDiModuleJson(): Json = Json { ignoreUnknownKeys = true }
}
