/*
 * Holds the settings that Spring Boot binds from keys under the idempotent prefix, through the
 * setters, for example idempotent.mongodbHost. IdempotentAutoConfigure reads them to open the
 * MongoDB connection for idempotency records.
 */
package com.melnetec.idempotent.autoconfigure.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("idempotent")
public class IdempotentProperties {

    private String mongodbHost;

    /**
     * This is turned into a char array for the MongoDB credential, so it has to be present.
     */
    private String mongodbPassword;

    private String mongodbDatabase;

    private String mongodbUserName;

    /**
     * The type is Integer, so the value stays null when the key is absent. The connection setup
     * unboxes it and fails in that case.
     */
    private Integer mongodbPort;

    public String getMongodbHost() {
        return mongodbHost;
    }

    public void setMongodbHost(String mongodbHost) {
        this.mongodbHost = mongodbHost;
    }

    public String getMongodbPassword() {
        return mongodbPassword;
    }

    public void setMongodbPassword(String mongodbPassword) {
        this.mongodbPassword = mongodbPassword;
    }

    public Integer getMongodbPort() {
        return mongodbPort;
    }

    public void setMongodbPort(Integer mongodbPort) {
        this.mongodbPort = mongodbPort;
    }

    public String getMongodbDatabase() {
        return mongodbDatabase;
    }

    public void setMongodbDatabase(String mongodbDatabase) {
        this.mongodbDatabase = mongodbDatabase;
    }

    public String getMongodbUserName() {
        return mongodbUserName;
    }

    public void setMongodbUserName(String mongodbUserName) {
        this.mongodbUserName = mongodbUserName;
    }
}
