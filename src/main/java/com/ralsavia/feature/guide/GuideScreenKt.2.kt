package com.ralsavia.feature.guide
