/*
 * Marks whether a quote came from a mock or real feed.
 */
package com.ixtevo.fx.common

enum class DataSource { MOCK, REAL }
