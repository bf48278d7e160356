-- drug.db: the drug database the app installs from assets/drug.zip on first start.
-- Tables and columns as the queries of common.data.MedicineDao read them; the rows are
-- sample data written for this project (generic substance names, made-up products and companies).
-- build-tools/drugdb.sh turns this file into src/main/assets/drug.zip (entry drug.db).

CREATE TABLE version (ver TEXT);
INSERT INTO version VALUES ('1');

CREATE TABLE company (id INTEGER PRIMARY KEY, cnName TEXT, engName TEXT);
INSERT INTO company VALUES (1, '华康示例制药有限公司', 'Huakang Sample Pharma');
INSERT INTO company VALUES (2, '青禾示例药业股份有限公司', 'Qinghe Sample Pharmaceutical');
INSERT INTO company VALUES (3, '远山示例生物制药有限公司', 'Yuanshan Sample Biotech');

-- drug categories: western ones have ids below 2000000, Chinese medicine ones above
CREATE TABLE category (id INTEGER PRIMARY KEY, cnName TEXT, ATC TEXT, otherName TEXT, supId INTEGER, position INTEGER);
INSERT INTO category VALUES (1, '抗感染药', 'J', '抗微生物药', NULL, 1);
INSERT INTO category VALUES (2, '心血管系统用药', 'C', '心血管药', NULL, 2);
INSERT INTO category VALUES (3, '解热镇痛抗炎药', 'N', '止痛药', NULL, 3);
INSERT INTO category VALUES (101, '青霉素类', 'J01CA', '广谱青霉素', 1, 1);
INSERT INTO category VALUES (102, '头孢菌素类', 'J01DB', '第一代头孢', 1, 2);
INSERT INTO category VALUES (201, '血管紧张素转换酶抑制剂', 'C09AA', 'ACEI', 2, 1);
INSERT INTO category VALUES (202, '他汀类调脂药', 'C10AA', 'HMG-CoA还原酶抑制剂', 2, 2);
INSERT INTO category VALUES (301, '苯胺类解热镇痛药', 'N02BE', '退热药', 3, 1);
INSERT INTO category VALUES (302, '丙酸类非甾体抗炎药', 'M01AE', 'NSAIDs', 3, 2);
INSERT INTO category VALUES (2000001, '解表剂', NULL, '解表药', NULL, 1);
INSERT INTO category VALUES (2000002, '清热剂', NULL, '清热药', NULL, 2);
INSERT INTO category VALUES (2000101, '辛凉解表', NULL, NULL, 2000001, 1);
INSERT INTO category VALUES (2000201, '清热解毒', NULL, NULL, 2000002, 1);

CREATE TABLE inn_component (id INTEGER PRIMARY KEY, cnName TEXT, enName TEXT, shortCnName TEXT, is_compatibility INTEGER);
INSERT INTO inn_component VALUES (1, '阿莫西林', 'Amoxicillin', '阿莫', 1);
INSERT INTO inn_component VALUES (2, '头孢氨苄', 'Cefalexin', '头孢', 1);
INSERT INTO inn_component VALUES (3, '卡托普利', 'Captopril', '卡托', 0);
INSERT INTO inn_component VALUES (4, '阿托伐他汀', 'Atorvastatin', '阿托伐', 0);
INSERT INTO inn_component VALUES (5, '对乙酰氨基酚', 'Paracetamol', '扑热息痛', 0);
INSERT INTO inn_component VALUES (6, '布洛芬', 'Ibuprofen', '布洛芬', 0);

CREATE TABLE category_inn_link (category_id INTEGER, inn_component_id INTEGER);
INSERT INTO category_inn_link VALUES (101, 1);
INSERT INTO category_inn_link VALUES (102, 2);
INSERT INTO category_inn_link VALUES (201, 3);
INSERT INTO category_inn_link VALUES (202, 4);
INSERT INTO category_inn_link VALUES (301, 5);
INSERT INTO category_inn_link VALUES (302, 6);

-- innFDA, innLRC: base64 of the class between the 5-character marks DRUGS…DRUGS, as the app decodes local data;
-- drugType 1 西药, 2 中成药; local_sign 1: the instruction ships in drug.db, 0: offline it is read from the
-- downloaded package of the category cateId_first (1003: the server's package of category 1); routeId: ",route,route,"
CREATE TABLE drug (id INTEGER PRIMARY KEY, showName TEXT, cnName TEXT, commonName TEXT, otherName TEXT,
  vsName TEXT, drugType INTEGER, companyId INTEGER, indication TEXT, cateId1 INTEGER, cateId2 INTEGER,
  cateId3 INTEGER, cateId_first TEXT, innComponentId TEXT, innComponentName TEXT, innFDA TEXT, innLRC TEXT,
  local_sign INTEGER, priceId INTEGER, warning TEXT, warningInfoId TEXT, position INTEGER, voteCount INTEGER,
  createDate TEXT, routeId TEXT);
INSERT INTO drug VALUES (1001, '阿莫西林胶囊', '阿莫西林胶囊', '阿莫西林胶囊', '羟氨苄青霉素胶囊', '阿莫西林', 1, 1,
  '用于敏感菌所致的呼吸道、泌尿道及皮肤软组织感染。', 101, 0, 0, '1', '1', '阿莫西林', 'RFJVR1NCRFJVR1M=', 'RFJVR1NMMURSVUdT', 1, 0, '', '', 90, 120, '2020-03-01 10:00:00', ',1,');
INSERT INTO drug VALUES (1002, '阿莫西林颗粒', '阿莫西林颗粒', '阿莫西林颗粒', '羟氨苄青霉素颗粒', '阿莫西林', 1, 2,
  '用于敏感菌所致的儿童呼吸道感染。', 101, 0, 0, '1', '1', '阿莫西林', 'RFJVR1NCRFJVR1M=', 'RFJVR1NMMURSVUdT', 1, 0, '', '', 80, 60, '2020-05-12 09:30:00', ',1,');
INSERT INTO drug VALUES (1003, '头孢氨苄片', '头孢氨苄片', '头孢氨苄片', '先锋霉素IV片', '头孢氨苄', 1, 2,
  '用于敏感菌所致的轻中度感染。', 102, 0, 0, '1', '2', '头孢氨苄', 'RFJVR1NCRFJVR1M=', 'RFJVR1NMMURSVUdT', 0, 0, '', '', 70, 45, '2019-11-20 14:00:00', ',1,');
INSERT INTO drug VALUES (1004, '卡托普利片', '卡托普利片', '卡托普利片', '巯甲丙脯酸片', '卡托普利', 1, 3,
  '用于高血压及心力衰竭。', 201, 0, 0, '2', '3', '卡托普利', 'RFJVR1NERFJVR1M=', 'RFJVR1NMM0RSVUdT', 1, 0, '妊娠期禁用', '4010', 60, 80, '2018-06-08 08:00:00', ',1,');
INSERT INTO drug VALUES (1005, '阿托伐他汀钙片', '阿托伐他汀钙片', '阿托伐他汀钙片', '', '阿托伐他汀', 1, 1,
  '用于高胆固醇血症及冠心病的预防。', 202, 0, 0, '2', '4', '阿托伐他汀', 'RFJVR1NYRFJVR1M=', 'RFJVR1NMM0RSVUdT', 1, 0, '', '', 85, 150, '2021-02-14 16:20:00', ',1,');
INSERT INTO drug VALUES (1006, '对乙酰氨基酚片', '对乙酰氨基酚片', '对乙酰氨基酚片', '扑热息痛片', '对乙酰氨基酚', 1, 3,
  '用于普通感冒或流行性感冒引起的发热，也用于缓解轻至中度疼痛。', 301, 0, 0, '3', '5', '对乙酰氨基酚', 'RFJVR1NCRFJVR1M=', 'RFJVR1NMMURSVUdT', 1, 0, '', '', 95, 200, '2017-09-01 11:11:00', ',1,');
INSERT INTO drug VALUES (1007, '对乙酰氨基酚混悬液', '对乙酰氨基酚口服混悬液', '对乙酰氨基酚口服混悬液', '扑热息痛混悬液', '对乙酰氨基酚', 1, 2,
  '用于儿童发热及轻中度疼痛。', 301, 0, 0, '3', '5', '对乙酰氨基酚', 'RFJVR1NCRFJVR1M=', 'RFJVR1NMMURSVUdT', 1, 0, '', '', 75, 90, '2019-01-15 10:45:00', ',1,');
INSERT INTO drug VALUES (1008, '布洛芬缓释胶囊', '布洛芬缓释胶囊', '布洛芬缓释胶囊', '异丁苯丙酸缓释胶囊', '布洛芬', 1, 1,
  '用于缓解轻至中度疼痛及普通感冒引起的发热。', 302, 301, 0, '3', '6', '布洛芬', 'RFJVR1NDRFJVR1M=', 'RFJVR1NMMkRSVUdT', 1, 0, '说明书修订：新增心血管风险提示', '4001,4010', 88, 170, '2018-12-03 15:00:00', ',1,');
INSERT INTO drug VALUES (1009, '银翘示例颗粒', '银翘示例颗粒', '银翘示例颗粒', '', '银翘示例颗粒', 2, 3,
  '辛凉解表，清热解毒。用于风热感冒。', 2000101, 0, 0, '4', '', '', '', '', 1, 0, '', '', 50, 30, '2016-04-22 09:00:00', ',1,');
INSERT INTO drug VALUES (1010, '板蓝示例颗粒', '板蓝示例颗粒', '板蓝示例颗粒', '', '板蓝示例颗粒', 2, 2,
  '清热解毒，凉血利咽。用于肺胃热盛所致的咽喉肿痛。', 2000201, 0, 0, '4', '', '', '', '', 1, 0, '', '', 40, 25, '2016-08-30 13:30:00', ',1,');

-- searchWord: lower-case pinyin initials, full pinyin and English names, one word a row
CREATE TABLE drug_search (drugId INTEGER, searchWord TEXT);
INSERT INTO drug_search VALUES (1001, 'amxljn');
INSERT INTO drug_search VALUES (1001, 'amoxilin');
INSERT INTO drug_search VALUES (1001, 'amoxicillin');
INSERT INTO drug_search VALUES (1002, 'amxlkl');
INSERT INTO drug_search VALUES (1002, 'amoxilin');
INSERT INTO drug_search VALUES (1002, 'amoxicillin');
INSERT INTO drug_search VALUES (1003, 'tbalp');
INSERT INTO drug_search VALUES (1003, 'cefalexin');
INSERT INTO drug_search VALUES (1004, 'ktplp');
INSERT INTO drug_search VALUES (1004, 'captopril');
INSERT INTO drug_search VALUES (1005, 'atftdgp');
INSERT INTO drug_search VALUES (1005, 'atorvastatin');
INSERT INTO drug_search VALUES (1006, 'dyxajfp');
INSERT INTO drug_search VALUES (1006, 'paracetamol');
INSERT INTO drug_search VALUES (1007, 'dyxajfhxy');
INSERT INTO drug_search VALUES (1007, 'paracetamol');
INSERT INTO drug_search VALUES (1008, 'blfhsjn');
INSERT INTO drug_search VALUES (1008, 'ibuprofen');
INSERT INTO drug_search VALUES (1009, 'yqslkl');
INSERT INTO drug_search VALUES (1010, 'blslkl');

CREATE TABLE drug_field (id INTEGER PRIMARY KEY, cnName TEXT, engName TEXT, position INTEGER);
INSERT INTO drug_field VALUES (1, '成份', 'Ingredients', 1);
INSERT INTO drug_field VALUES (2, '适应症', 'Indications', 2);
INSERT INTO drug_field VALUES (3, '用法用量', 'Dosage', 3);
INSERT INTO drug_field VALUES (4, '不良反应', 'Adverse Reactions', 4);
INSERT INTO drug_field VALUES (5, '禁忌', 'Contraindications', 5);
INSERT INTO drug_field VALUES (6, '注意事项', 'Precautions', 6);
INSERT INTO drug_field VALUES (7, '药物相互作用', 'Drug Interactions', 7);

-- instruction text per drug, split over ten tables by the last digit of drugId; each value encrypted as the
-- 1005 rows below are (the app decrypts local rows), its plain text in the comment above it
CREATE TABLE drug_prop_0 (drugId INTEGER, fieldId INTEGER, value TEXT);
CREATE TABLE drug_prop_1 (drugId INTEGER, fieldId INTEGER, value TEXT);
CREATE TABLE drug_prop_2 (drugId INTEGER, fieldId INTEGER, value TEXT);
CREATE TABLE drug_prop_3 (drugId INTEGER, fieldId INTEGER, value TEXT);
CREATE TABLE drug_prop_4 (drugId INTEGER, fieldId INTEGER, value TEXT);
CREATE TABLE drug_prop_5 (drugId INTEGER, fieldId INTEGER, value TEXT);
CREATE TABLE drug_prop_6 (drugId INTEGER, fieldId INTEGER, value TEXT);
CREATE TABLE drug_prop_7 (drugId INTEGER, fieldId INTEGER, value TEXT);
CREATE TABLE drug_prop_8 (drugId INTEGER, fieldId INTEGER, value TEXT);
CREATE TABLE drug_prop_9 (drugId INTEGER, fieldId INTEGER, value TEXT);
-- 1: 本品主要成份为阿莫西林。
INSERT INTO drug_prop_1 VALUES (1001, 1, 'VtpU8W6nTnQRJl9wMLsuSBPE5Em52wzbtw24qQfRdJ8bSRFXNshqFr9hxX+L0bLC');
-- 2: 用于敏感菌所致的呼吸道、泌尿道及皮肤软组织感染。
INSERT INTO drug_prop_1 VALUES (1001, 2, 'mDPi3uGcQUHLqI4M6FJS69fimZtKlwIrgxy0rh3rwiBBB6QUe6UoVACmvvexw3ZTkZUIAwMaHYYZ0rvtYhebyOvm4eNGJfROQyMM1WkRDPE=');
-- 3: 口服。成人一次0.5g，每6～8小时1次。
INSERT INTO drug_prop_1 VALUES (1001, 3, 'sv06A80f0TK7iWcxHqdhd0LO4W4zgldY1YpoIZ/NxieDhsZNtfmAJMS9NbQ8EGI2QAHbyxRz0O3IMutSCiLeag==');
-- 4: 可见恶心、腹泻、皮疹等。
INSERT INTO drug_prop_1 VALUES (1001, 4, 'wKVjHZsNL/eHH1TuB+LAkiOu8cBuYwu96Ljw7uRks3X696izE98UcCuTEMYm3jAV');
-- 5: 对青霉素类药物过敏者禁用。
INSERT INTO drug_prop_1 VALUES (1001, 5, 'ShQ+L3E5GL0V4jtCZ8nVr00gYYGzBNFsuWX1ktbohP569bIqg/ZkIWHVSAj7mddN');
-- 7: 与丙磺舒合用可延缓本品经肾排泄。
INSERT INTO drug_prop_1 VALUES (1001, 7, 'FkFvyJDD6Mbgy7ouyxMrb2vjzqsu8BJ6ep6ENGXx0+1ME8AUQuhcJZBBTWmFc9Ytrd/RwFHpAKIjjOgOHF5C0Q==');
-- 1: 本品主要成份为卡托普利。
INSERT INTO drug_prop_4 VALUES (1004, 1, 'VtpU8W6nTnQRJl9wMLsuSFGQwRbrA4CXqJgXwBSOo+XC1TP88oU5A7Nwp5obbeeb');
-- 3: 口服。成人一次12.5mg，每日2～3次，按需调整。
INSERT INTO drug_prop_4 VALUES (1004, 3, 'sv06A80f0TK7iWcxHqdhdw53TOEvz5g6piQ5k9uZBF56GYBM4/ggBZV5D+0htWRPl3zyUAjiAzkdKsUlyuUFCw==');
-- 5: 妊娠期妇女禁用；有血管神经性水肿病史者禁用。
INSERT INTO drug_prop_4 VALUES (1004, 5, 'svWWj8Jct6KinQw9ENXeCDYSfp3Fdg/BRZk/zMAavGCF0qgt4vaKVKMNvHlxcq1dSpVGUsFyBYaTaHR6Vb1a91hx+Q/Afpl9wGebMlKxe50=');
-- 1: 本品主要成份为对乙酰氨基酚。
INSERT INTO drug_prop_6 VALUES (1006, 1, 'VtpU8W6nTnQRJl9wMLsuSOn1jAUL+UHD2saBs3TbhweLgJR6jpLBrbIwExXQwOe1');
-- 2: 用于普通感冒或流行性感冒引起的发热，也用于缓解轻至中度疼痛。
INSERT INTO drug_prop_6 VALUES (1006, 2, 'jgfmOyRbsU9gEt1DNzceq3xifd9HWV0OInGsye4kCxf/9GHJPvP3lsIOyuNo5m2Pk2D1np87YYoTnyG2UY+Pd8cf5O5XR7ed/EYeor6oS4lAxxXCi49qI3ux/Kd3hVQu');
-- 3: 口服。成人一次0.5g，若持续发热或疼痛，可间隔4～6小时重复一次，24小时内不超过4次。
INSERT INTO drug_prop_6 VALUES (1006, 3, 'sv06A80f0TK7iWcxHqdhd72k49lQlflgM82duiy40Z/vvoZro0gWqXcTaoA0iGewFhyUmELu3V9g+gvxFxqWeAcOgW0jVqnA0Ag/4xBL6LGcZ1vcJ9IfxUIF+MLT+O/ih1fCPahvzqIQxTspf14RZusjc521eg84h5z/8zN0ZU0=');
-- 6: 服用本品期间不得饮酒或含有酒精的饮料。
INSERT INTO drug_prop_6 VALUES (1006, 6, 'AD5TfWwy0ErDU+7QuteT1XJxGhFGZIKHatllvLpddQSVGdCir7OxpRh9+zfLgNOCxXupd2d3EvS/9lxKYer84g==');
-- 1: 本品主要成份为布洛芬。
INSERT INTO drug_prop_8 VALUES (1008, 1, 'VtpU8W6nTnQRJl9wMLsuSAUKBvSRmXo53b8oyhZIhaxAAdvLFHPQ7cgy61IKIt5q');
-- 3: 口服。成人一次0.3g，一日2次。
INSERT INTO drug_prop_8 VALUES (1008, 3, 'sv06A80f0TK7iWcxHqdhd/Hs+nMsJNFtH3f+H9bl11xZZWeRJvNwQaxBgOg4gykN');
-- 7: 与其他解热镇痛抗炎药同用可增加胃肠道不良反应。
INSERT INTO drug_prop_8 VALUES (1008, 7, 'fnk2lxZsk/1MpjZRrXZ6wl1qnAtc/P8q/ce5doGy8Ebgvd4xUbncLfLS272F080J20YnpWaBb9muox4CZ3GmEpbF9Zot5lAy7YPBR7E4oVo=');

-- drug interactions: influence and mechanism per interaction id
CREATE TABLE drug_action (id INTEGER PRIMARY KEY, influence TEXT, mechanism TEXT);
INSERT INTO drug_action VALUES (1, '合用可使血药浓度升高', '竞争性抑制肾小管分泌');
INSERT INTO drug_action VALUES (2, '合用可增加胃肠道出血风险', '协同抑制前列腺素合成');
INSERT INTO drug_action VALUES (3, '合用可使降压作用减弱', '抑制前列腺素介导的血管扩张');

CREATE TABLE drug_disease_therapy (id INTEGER PRIMARY KEY, disease_name_cn TEXT, disease_name_en TEXT,
  disease_name_entry_cn TEXT, disease_abbreviation_cn TEXT, disease_common INTEGER, description TEXT,
  defination TEXT, diagnosis TEXT, differential TEXT, treatment TEXT, ancestor_id TEXT, isIndex INTEGER,
  priority INTEGER, status INTEGER, wrong_writen TEXT);
INSERT INTO drug_disease_therapy VALUES (1, '呼吸系统疾病', 'Respiratory diseases', '呼吸系统疾病', '', 1, '呼吸系统常见疾病', '', '', '', '', ',', 1, 10, 1, '');
INSERT INTO drug_disease_therapy VALUES (2, '心血管系统疾病', 'Cardiovascular diseases', '心血管系统疾病', '', 1, '心血管系统常见疾病', '', '', '', '', ',', 1, 9, 1, '');
INSERT INTO drug_disease_therapy VALUES (11, '急性上呼吸道感染', 'Acute upper respiratory infection', '上感', '上感', 1,
  '鼻、咽或喉部急性炎症的统称', '由病毒或细菌引起的上呼吸道急性炎症。', '根据鼻咽部症状和体征，结合血常规可作出临床诊断。',
  '需与过敏性鼻炎、急性传染病前驱症状相鉴别。', '以对症治疗为主，发热可用解热镇痛药；细菌感染时选用抗菌药。', ',1,', NULL, 8, 1, '上呼吸到感染');
INSERT INTO drug_disease_therapy VALUES (12, '社区获得性肺炎', 'Community-acquired pneumonia', '肺炎', 'CAP', 2,
  '在医院外罹患的感染性肺实质炎症', '在医院外罹患的感染性肺实质炎症。', '新近出现咳嗽、咳痰、发热，胸部影像学可见新出现的浸润影。',
  '需与肺结核、肺癌、肺血栓栓塞症相鉴别。', '尽早开始经验性抗感染治疗，并根据病原学结果调整。', ',1,', NULL, 7, 1, '');
INSERT INTO drug_disease_therapy VALUES (21, '原发性高血压', 'Essential hypertension', '高血压', '', 1,
  '以体循环动脉压升高为主要表现的临床综合征', '以体循环动脉压升高为主要表现的临床综合征。', '非同日三次测量诊室血压，收缩压≥140mmHg和/或舒张压≥90mmHg。',
  '需排除继发性高血压。', '生活方式干预，必要时选用ACEI、ARB、钙通道阻滞剂等降压药。', ',2,', NULL, 9, 1, '高血亚');

CREATE TABLE clinical_pathway_category (id INTEGER PRIMARY KEY, cateName TEXT, position INTEGER);
INSERT INTO clinical_pathway_category VALUES (1, '呼吸内科', 1);
INSERT INTO clinical_pathway_category VALUES (2, '心血管内科', 2);

CREATE TABLE clinical_pathway (id INTEGER PRIMARY KEY, title TEXT, summary TEXT, year TEXT, createDate TEXT,
  modifyDate TEXT, firstDiagnosis TEXT, firstDiagnosisCode TEXT, operationName TEXT, operationNameCode TEXT,
  download INTEGER);
INSERT INTO clinical_pathway VALUES (1, '社区获得性肺炎临床路径（示例）', '适用于第一诊断为社区获得性肺炎的患者', '2019',
  '2019-05-01', '2020-01-10', '社区获得性肺炎', 'J18.900', '', '', 0);
INSERT INTO clinical_pathway VALUES (2, '原发性高血压临床路径（示例）', '适用于第一诊断为原发性高血压的患者', '2018',
  '2018-03-01', '2019-06-20', '原发性高血压', 'I10.x00', '', '', 0);

CREATE TABLE clinical_pathway_to_category (pathwayId INTEGER, cateId INTEGER, cateType INTEGER);
INSERT INTO clinical_pathway_to_category VALUES (1, 1, 2);
INSERT INTO clinical_pathway_to_category VALUES (2, 2, 2);

CREATE TABLE guide (id INTEGER PRIMARY KEY, title TEXT, year TEXT, magazine TEXT, createDate TEXT, download INTEGER);
INSERT INTO guide VALUES (1, '成人社区获得性肺炎诊治指南（示例）', '2016', '示例医学杂志', '2016-04-01', 0);
INSERT INTO guide VALUES (2, '高血压防治指南（示例）', '2018', '示例心血管杂志', '2018-12-01', 0);

-- dose calculators: free 1 for everyone, 0 for Pro members only
CREATE TABLE medicine_calc (id INTEGER PRIMARY KEY, cnName TEXT, engName TEXT, pinyin TEXT, janePinyin TEXT,
  formulaRemark TEXT, free INTEGER);
INSERT INTO medicine_calc VALUES (1, '体重指数', 'BMI', 'tizhongzhishu', 'tzzs', '体重(kg)/身高(m)²', 1);
INSERT INTO medicine_calc VALUES (2, '体表面积', 'BSA', 'tibiaomianji', 'tbmj', '0.0061×身高(cm)+0.0128×体重(kg)-0.1529', 1);
INSERT INTO medicine_calc VALUES (3, '肌酐清除率', 'CrCl', 'jigangqingchulv', 'jgqcl', '(140-年龄)×体重(kg)/(72×血肌酐(mg/dL))', 0);
INSERT INTO medicine_calc VALUES (4, '儿童剂量（按体重）', 'Pediatric dose by weight', 'ertongjiliang', 'etjl', '儿童剂量=成人剂量×儿童体重(kg)/70', 1);

-- the instruction of 阿托伐他汀钙片 (1005) as drug.db ships a local instruction (local_sign 1):
-- each value AES-encrypted (ECB, PKCS5, base64) with the database key that the drugs_encryption stand-in
-- gives app version 1.0 ("stubdbkey0001000"), as DrugDetailActivity decrypts it. Plain texts in the comments.
-- 1: 本品主要成份为阿托伐他汀钙。
INSERT INTO drug_prop_5 VALUES (1005, 1, 'VtpU8W6nTnQRJl9wMLsuSDEvZ7mEpSO1kEu0lrW5hxkm/NAoCpvaGX9JbNTnSQa0');
-- 2: 用于高胆固醇血症和混合型高脂血症，以及冠心病的预防。
INSERT INTO drug_prop_5 VALUES (1005, 2, '3L4k7qh3h5fQ+sYG3+FZ0idTstt/kU53/8Q+CDCLXmxO4YMkoy1c8Mq2Uw5mrfnxe6r0QlcBR81X9xEAKaOU01kFwoxAAc6zESTkUlA2tp4=');
-- 3: 口服。起始剂量一次10mg，一日1次，可在一日内任何时间服用。
INSERT INTO drug_prop_5 VALUES (1005, 3, 'nlV+leW0y6prwmB2NHjYqC5S0LGXNLjj8YkLfIr4u18/9YaGcJTF4QqLu+wagmE8lZMLdvbc7G5bQ9iyCKu0ovZ5s8i4VpXKsNkiO7qOeD+1o+9L2EpvVJHTOcayxke9');
-- 4: 可见便秘、腹胀、消化不良及肌痛等。
INSERT INTO drug_prop_5 VALUES (1005, 4, 'te0jG39Oa4FFG+KbUT55ULmWtw3OHcph+5m2i3PwSTGSKqPm3I4FvOVgPGSinR4wtaPvS9hKb1SR0znGssZHvQ==');
-- 5: 活动性肝病患者、妊娠期及哺乳期妇女禁用。
INSERT INTO drug_prop_5 VALUES (1005, 5, 'dP9ppsrrK3ObSmuqY0dJGF1hYQL5NvZUG9n28EtqJgVYaFSgsy5t9CaglWAqaNYXxOrmsymDqMrA6Vkkhf/B9g==');
-- 6: 用药期间应定期检查肝功能。
INSERT INTO drug_prop_5 VALUES (1005, 6, 'UesL7A6gj3ah58C9c6S5C2dllQZc0neQ6lVww/qBfXG74DPo+nCQcCeZwe9Xuq7X');

-- interaction and compatibility checks: the ingredients the server's interaction and
-- compatibility data pair, under the server's ingredient ids (阿司匹林 with 布洛芬; 头孢克肟 in 氯化钠).
INSERT INTO inn_component VALUES (103, '二甲双胍', 'Metformin', '二甲双胍', 0);
INSERT INTO inn_component VALUES (104, '阿司匹林', 'Aspirin', '阿司匹林', 0);
INSERT INTO inn_component VALUES (105, '头孢克肟', 'Cefixime', '头孢克肟', 1);
INSERT INTO inn_component VALUES (106, '氯化钠', 'Sodium Chloride', '氯化钠', 1);
