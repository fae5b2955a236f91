package models;

public enum EventLevel {
    INFO, ERROR
}
