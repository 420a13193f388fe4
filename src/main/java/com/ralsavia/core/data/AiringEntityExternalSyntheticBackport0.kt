package com.ralsavia.core.data
