package com.lorlalor.radyokulesi.model;

// Represents a data model. Doesn't have any specific requirement.
public class BaseModel {
}
