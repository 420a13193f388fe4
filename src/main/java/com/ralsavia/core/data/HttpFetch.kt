package com.ralsavia.core.data

import com.ralsavia.core.ingest.HeaderHttpFetcher
import com.ralsavia.core.ingest.HttpFetcher
import com.ralsavia.core.ingest.UrlConnectionFetcher

/** Default HTTP fetcher. */
fun defaultFetcher(): HttpFetcher = UrlConnectionFetcher()

/** Default header-aware HTTP fetcher. */
fun defaultHeaderFetcher(): HeaderHttpFetcher = UrlConnectionFetcher()
