/*
 * Holds one driver's record as immutable values covering identity, contact, vehicle, licence,
 * photo and bank details. Only id, name and phone are non-null.
 */
package com.example.courierapp

/**
 * As a data class, equality and copy cover every property, so records with one differing optional
 * field are unequal.
 */
data class DriverDataLogin(
    val id: Int,
    val name: String,
    val phone: String,
    val status: String?,
    val created_at: String?,
    val birth_date: String?,
    val nik: String?,
    val jenis_kelamin: String?,
    val email: String?,
    val alamat_ktp: String?,
    val kendaraan: String?,
    val merek_kendaraan: String?,
    val tipe_kendaraan: String?,
    val tahun_kendaraan: String?,
    val plat_kendaraan: String?,
    val no_sim: String?,
    val tanggal_berakhir_sim: String?,
    val keterangan: String?,
    val foto_profil: String?,
    val foto_ktp: String?,
    val foto_sim: String?,
    val foto_stnk: String?,
    val foto_selfie: String?,
    val bank_name: String?,
    val account_number: String?,
    val account_name: String?
)
