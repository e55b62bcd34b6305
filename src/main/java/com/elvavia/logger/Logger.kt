package com.elvavia.logger

/**
 * Logger allows to use the Logger Module in every part of the code.
 */
class Logger {
    companion object {
        /**
         * Loggers are called in the order added, and one added twice receives each call twice.
         */
        internal val crashloggers = ArrayList<CrashLoggerInterface>()
        internal val dataloggers = ArrayList<DataLoggerInterface>()

        /**
         * Add an object that implement CrashLoggerInterface.
         */
        fun add(crashlogger: CrashLoggerInterface) {
            this.crashloggers.add(crashlogger)
        }

        /**
         * Remove an object that implement CrashLoggerInterface.
         */
        fun remove(crashlogger: CrashLoggerInterface) {
            // Removes only the first matching entry, so a logger added twice stays registered
            // once.
            this.crashloggers.remove(crashlogger)
        }

        /**
         * Add an object that implement DataLoggerInterface.
         */
        fun add(datalogger: DataLoggerInterface) {
            this.dataloggers.add(datalogger)
        }

        /**
         * Remove an object that implement DataLoggerInterface.
         */
        fun remove(datalogger: DataLoggerInterface) {
            this.dataloggers.remove(datalogger)
        }

        /**
         * Define a Key Value for all current CrashLoggerInterface objects in the Application
         */
        fun define(context: String, key: String) {
            // Fans out to every registered crash logger. With none registered the call does
            // nothing.
            for (cli in this.crashloggers) {
                cli.define(context, key)
            }
        }

        /**
         * Log message with level of urgency
         */
        fun log(level: Int, message: String) {
            for (cli in this.crashloggers) {
                cli.log(level, message)
            }
        }

        /**
         * Send Exception for all the objects implementing CrashLoggerInterface in the application
         */
        fun send(exception: Exception) {
            for (cli in this.crashloggers) {
                cli.send(exception)
            }
        }

        /**
         * Send Map of data for all the objects implementing DataLoggerInterface in the application
         */
        fun sendData(data: Map<DataKey, String>) {
            // Every data logger receives the same map instance.
            for (dli in this.dataloggers) {
                dli.sendData(data)
            }
        }
    }
}
