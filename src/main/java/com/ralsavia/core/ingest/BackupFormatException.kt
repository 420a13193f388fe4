package com.ralsavia.core.ingest

/** Thrown by [BackupCodec.decode] for an unreadable or unrecognised backup; the message is user-facing. */
class BackupFormatException(message: String) : Exception(message)
